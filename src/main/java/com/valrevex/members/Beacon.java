/*
 * Represents an advertising beacon identified by its proximity UUID, major and minor, decoded from
 * a raw scan record and an RSSI. create and decode parse the record into those identifiers and
 * fill in the transmit power, an estimated distance and its proximity band. Equality uses only the
 * three identifiers, so readings of one beacon compare equal whatever their signal.
 */
package com.valrevex.members;

import java.util.Date;

public class Beacon {

    private static final String TAG = Beacon.class.getSimpleName();

    /** RSSI (Recevied Signal Strength Indicator) */
    private int mRssi;

    /** 送信元のTxPower 1M地点からRSSIを測定した時の値 */
    private int mTxPower;

    private double mAccuracy;
    private Proximity mProximity;

    /** 検出日時 */
    private Date mDetectedDatetime = new Date();

    private String mProximityUUID;
    private int mMajor;
    private int mMinor;

    public enum Proximity {
        IMMEDIATE, NEAR, FAR, UNKNOWN
    }

    public Beacon(String proximityUUID, int major, int minor) {
        mProximityUUID = proximityUUID;
        mMajor = major;
        mMinor = minor;
    }

    public static Beacon create(int rssi, byte[] scanRecord) {
        Beacon beacon = decode(rssi, scanRecord);
        // decode uses rssi for the estimate but does not store it, so create sets mRssi. Beacons
        // built through decode or the constructor keep rssi 0 until setRssi is called.
        beacon.mRssi = rssi;
        return beacon;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof Beacon)) {
            return false;
        }

        Beacon other = (Beacon)o;
        // Compares UUID, major and minor only; RSSI, power, distance and detection time are
        // ignored.
        return this.mProximityUUID.equals(other.getProximityUUID())
                && this.mMajor == other.getMajor()
                && this.mMinor == other.getMinor();
    }

    @Override
    public int hashCode() {
        // A null UUID contributes 0 instead of throwing.
        int proximityUUIDHash = mProximityUUID == null ? 0 : mProximityUUID.hashCode();
        return proximityUUIDHash ^ mMinor ^ mMinor;
    }

    public static Beacon decode(int rssi, byte[] scanRecord) {
        // iBeacon
        if (scanRecord.length <= 30) {
            throw new BeaconDecodeException("decode error");
        }

        int[] expectedData = new int[]{0x4c, 0x00, 0x02, 0x15};

        for (int i = 0; i < expectedData.length; i++) {
            if (scanRecord[i + 5] != (byte) expectedData[i]) {
                throw new BeaconDecodeException("decode error");
            }
        }

        // Bytes 9 to 24 become 32 uppercase hex digits grouped 8-4-4-4-12. Masking with 0xFF stops
        // negative bytes from sign-extending, so the byte 0xAB gives "AB".
        String proximityUUID = intToHex(scanRecord[9] & 0xFF)
                + intToHex(scanRecord[10] & 0xFF)
                + intToHex(scanRecord[11] & 0xFF)
                + intToHex(scanRecord[12] & 0xFF)
                + "-"
                + intToHex(scanRecord[13] & 0xFF)
                + intToHex(scanRecord[14] & 0xFF)
                + "-"
                + intToHex(scanRecord[15] & 0xFF)
                + intToHex(scanRecord[16] & 0xFF)
                + "-"
                + intToHex(scanRecord[17] & 0xFF)
                + intToHex(scanRecord[18] & 0xFF)
                + "-"
                + intToHex(scanRecord[19] & 0xFF)
                + intToHex(scanRecord[20] & 0xFF)
                + intToHex(scanRecord[21] & 0xFF)
                + intToHex(scanRecord[22] & 0xFF)
                + intToHex(scanRecord[23] & 0xFF)
                + intToHex(scanRecord[24] & 0xFF);
        // Major and minor are big-endian unsigned 16-bit values; for example, bytes 0x01 0x02 give
        // 258. txPower stays a signed byte, so a stored 0xC5 reads as -59.
        int major = bytesToInt(scanRecord[25]) * 256 + bytesToInt(scanRecord[26]);
        int minor = bytesToInt(scanRecord[27]) * 256 + bytesToInt(scanRecord[28]);
        int txPower = scanRecord[29];
        double accuracy = calculateAccuracy(txPower, rssi);
        Proximity proximity = calculateProximity(accuracy);

        Beacon beacon = new Beacon(proximityUUID, major, minor);
        beacon.mTxPower = txPower;
        beacon.mAccuracy = accuracy;
        beacon.mProximity = proximity;

        return beacon;
    }

    /**
     * @param txPower
     * @param rssi
     * @return 推定距離 (RSSIが0の場合は-1.0)
     */
    private static double calculateAccuracy(int txPower, int rssi) {
        // The ratio of rssi to txPower drives the curve. With txPower -59 and rssi -59, the ratio
        // is 1 and the result is 1.0, which is NEAR; rssi -70 gives a ratio of about 1.186 and a
        // result of about 2.0. A zero rssi returns -1.0, which calculateProximity maps to UNKNOWN.
        if (rssi == 0) {
            return -1.0;
        }

        double ratio = rssi * 1.0 / txPower;
        double p = 1.5;
        double q = 12.0;
        return Math.pow(q, ratio * p) / Math.pow(q, p);
    }

    private static Proximity calculateProximity(double accuracy) {
        // The bands are: negative is UNKNOWN, below 0.5 is IMMEDIATE, 0.5 through 4.0 is NEAR, and
        // above 4.0 is FAR.
        if (accuracy < 0) {
            return Proximity.UNKNOWN;
        }
        else if (accuracy < 0.5) {
            return Proximity.IMMEDIATE;
        }
        else if (accuracy <= 4.0) {
            return Proximity.NEAR;
        }
        else {
            return Proximity.FAR;
        }
    }

    public double calculateDistance() {
        return calculateDistance(mTxPower, mRssi);
    }

    private static double  calculateDistance(int txPower, int rssi) {
        // A log-distance model with exponent 2: txPower -59 and rssi -69 give 10^(10/20), about
        // 3.16. It is independent of mAccuracy, so the two estimates can differ.
        double pathLossExponent = 2.0;
        return Math.pow(10, ((double)txPower - rssi) / (10 * pathLossExponent));
    }

    private static String intToHex(int n) {
        char[] ch = new char[2];
        int nTmp = n;
        // Fills the two characters from the low nibble upward, so 10 becomes "0A". Only the lowest
        // 8 bits of n are used.
        for (int i = 1; i >= 0; i --) {
            int j = nTmp & 0x0F;
            ch[i] = Character.forDigit(j, 16);
            nTmp = nTmp >> 4;
        }

        String s = new String(ch);
        return s.toUpperCase();
    }

    private static int bytesToInt(byte b) {
        return b & 0xff;
    }

    public int getMinor() {
        return mMinor;
    }

    public String getProximityUUID() {
        return mProximityUUID;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getRssi() {
        return mRssi;
    }

    public void setRssi(int rssi) {
        mRssi = rssi;
    }

    public int getTxPower() {
        return mTxPower;
    }

    public void setTxPower(int txPower) {
        mTxPower = txPower;
    }

    public double getAccuracy() {
        return mAccuracy;
    }

    public Proximity getProximity() {
        return mProximity;
    }

    public Date getDetectedDatetime() {
        return mDetectedDatetime;
    }

    public void setDetectedDatetime(Date detectedDatetime) {
        mDetectedDatetime = detectedDatetime;
    }

    /**
     * Unchecked, so callers of create and decode are not forced to catch it.
     */
    public static class BeaconDecodeException extends RuntimeException {

        public BeaconDecodeException() {
        }

        public BeaconDecodeException(String detailMessage) {
            super(detailMessage);
        }

        public BeaconDecodeException(Throwable throwable) {
            super(throwable);
        }

    }

}
