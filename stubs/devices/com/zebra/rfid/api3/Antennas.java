// Stand-in for the Zebra RFID API3 Antennas: per-antenna RF and singulation settings of a reader.
package com.zebra.rfid.api3;

import java.util.HashMap;
import java.util.Map;

public class Antennas {
    private final Map<Integer, AntennaRfConfig> rfConfigs = new HashMap<Integer, AntennaRfConfig>();
    private final Map<Integer, SingulationControl> singulation = new HashMap<Integer, SingulationControl>();

    public AntennaRfConfig getAntennaRfConfig(int antenna) {
        AntennaRfConfig c = rfConfigs.get(antenna);
        return c != null ? c : new AntennaRfConfig();
    }

    public void setAntennaRfConfig(int antenna, AntennaRfConfig config) throws InvalidUsageException, OperationFailureException {
        rfConfigs.put(antenna, config);
    }

    public SingulationControl getSingulationControl(int antenna) {
        SingulationControl s = singulation.get(antenna);
        return s != null ? s : new SingulationControl();
    }

    public void setSingulationControl(int antenna, SingulationControl control) throws InvalidUsageException, OperationFailureException {
        singulation.put(antenna, control);
    }

    public static class AntennaRfConfig {
        public long transmitPowerIndex;
        public long rfModeTableIndex;
        public long tari;

        public void setTransmitPowerIndex(int index) {
            transmitPowerIndex = index;
        }

        public void setrfModeTableIndex(long index) {
            rfModeTableIndex = index;
        }

        public void setTari(long tari) {
            this.tari = tari;
        }
    }

    public static class SingulationControl {
        public SESSION session = SESSION.SESSION_S0;
        public final SingulationAction Action = new SingulationAction();

        public void setSession(SESSION session) {
            this.session = session;
        }
    }

    public static class SingulationAction {
        public INVENTORY_STATE inventoryState = INVENTORY_STATE.INVENTORY_STATE_A;
        public SL_FLAG slFlag = SL_FLAG.SL_ALL;

        public void setInventoryState(INVENTORY_STATE state) {
            inventoryState = state;
        }

        public void setSLFlag(SL_FLAG flag) {
            slFlag = flag;
        }
    }
}
