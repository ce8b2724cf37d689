/*
 * Holds one truck notice row as strings, each defaulting to empty so that unset fields display
 * blank and compare equal to "" rather than being null.
 */
package com.bririren.epb_handheld.trucknotesj;

import java.io.Serializable;

public class TrucknotesjTruckInfo implements Serializable {
    public String REC_KEY = "";
    public String TRUCK_ID = "";
    public String DRIVER_ID = "";
    public String DRIVER_NAME = "";
    public String TRUCK_DATE = "";
    public String ARRIVAL_DATE = "";
    public String RETURN_TYPE = "";
    public String TRUCK_REF = "";
    public String TRUCK_DESC = "";
}
