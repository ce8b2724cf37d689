// Stand-in for the Zebra RFID API3 Antennas: per-antenna RF and singulation settings of a reader.
// The stand-in's reader has no radio, so it takes the settings and nothing reads them back.
package com.zebra.rfid.api3;

public class Antennas {
    /**
     * Gives a fresh, empty config on each call, and the setters ignore what they get, where the
     * real API reads and writes the reader's antenna settings.
     */
    public AntennaRfConfig getAntennaRfConfig(int antenna) {
        return new AntennaRfConfig();
    }

    public void setAntennaRfConfig(int antenna, AntennaRfConfig config) throws InvalidUsageException, OperationFailureException {
    }

    public SingulationControl getSingulationControl(int antenna) {
        return new SingulationControl();
    }

    public void setSingulationControl(int antenna, SingulationControl control) throws InvalidUsageException, OperationFailureException {
    }

    public static class AntennaRfConfig {
        public void setTransmitPowerIndex(int index) {
        }

        public void setrfModeTableIndex(long index) {
        }

        public void setTari(long tari) {
        }
    }

    public static class SingulationControl {
        public final SingulationAction Action = new SingulationAction();

        public void setSession(SESSION session) {
        }
    }

    public static class SingulationAction {
        public void setInventoryState(INVENTORY_STATE state) {
        }

        public void setSLFlag(SL_FLAG flag) {
        }
    }
}
