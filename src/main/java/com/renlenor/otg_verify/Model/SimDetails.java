/*
 * Plain holder for one active SIM subscription: carrier name, ICCID, phone number, slot index and
 * device id. OTGMobVerifyEditText fills one per active subscription during its SIM detection.
 */
package com.renlenor.otg_verify.Model;

public class SimDetails {

    private String carrierName;
    private String IccId;
    private String InfoNumber;
    /**
     * Slot index reported by the subscription. The SIM choice dialog picks entries by their list
     * position, not by this value.
     */
    private int SimSlotIndex;
    private String IMEI;


    public String getCarrierName() {
        return carrierName;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    public String getIccId() {
        return IccId;
    }

    public void setIccId(String iccId) {
        IccId = iccId;
    }

    public String getInfoNumber() {
        return InfoNumber;
    }

    public void setInfoNumber(String infoNumber) {
        InfoNumber = infoNumber;
    }

    public int getSimSlotIndex() {
        return SimSlotIndex;
    }

    public void setSimSlotIndex(int simSlotIndex) {
        SimSlotIndex = simSlotIndex;
    }

    public String getIMEI() {
        return IMEI;
    }

    public void setIMEI(String IMEI) {
        this.IMEI = IMEI;
    }
}
