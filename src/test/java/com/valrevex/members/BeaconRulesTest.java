package com.valrevex.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How BeaconMonitoringService's scan records become beacons: decoding, identity, bands and distance. */
@RunWith(RobolectricTestRunner.class)
public class BeaconRulesTest {

	static final String UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";

	/** An advertisement as the BLE scan hands it over: flags, iBeacon manufacturer data, zero padding to 62 bytes. */
	static byte[] record(int major, int minor, int txPower) {
		byte[] r = new byte[62];
		// Bytes 5 to 8 are the ones rejectsRecordsThatAreNotIBeacons flips one at a time.
		int[] head = {0x02, 0x01, 0x06, 0x1A, 0xFF, 0x4C, 0x00, 0x02, 0x15};
		for (int i = 0; i < head.length; i++) {
			r[i] = (byte) head[i];
		}
		String hex = UUID.replace("-", "");
		// The 16 UUID bytes go at offsets 9 to 24 in the order of the hex text.
		for (int i = 0; i < 16; i++) {
			r[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		// Major and minor are big-endian at 25 to 28; the byte casts drop any bits above 16.
		r[25] = (byte) (major >> 8);
		r[26] = (byte) major;
		r[27] = (byte) (minor >> 8);
		r[28] = (byte) minor;
		// One signed byte: 0xC5 and -59 give the same byte, which is why decoding 0xC5 yields -59.
		r[29] = (byte) txPower;
		return r;
	}

	@Test
	public void decodesUuidMajorMinorAndSignedTxPower() {
		// 0xFF01 is 65281 and 0x00C8 is 200.
		Beacon beacon = Beacon.create(-59, record(0xFF01, 0x00C8, 0xC5));
		assertEquals(UUID, beacon.getProximityUUID());
		assertEquals(65281, beacon.getMajor());
		assertEquals(200, beacon.getMinor());
		assertEquals(-59, beacon.getTxPower());
		assertEquals(-59, beacon.getRssi());
		// the service tells beacons apart by UUID, major and minor only
		assertEquals(beacon, Beacon.create(-80, record(0xFF01, 0x00C8, 0xC5)));
		assertNotEquals(beacon, Beacon.create(-59, record(0xFF01, 0x00C9, 0xC5)));
		assertNotEquals(beacon, Beacon.create(-59, record(0xFF02, 0x00C8, 0xC5)));
	}

	@Test
	public void rejectsRecordsThatAreNotIBeacons() {
		// A short, all-zero record must throw rather than give a beacon.
		assertThrows(Beacon.BeaconDecodeException.class, () -> Beacon.create(-59, new byte[20]));
		for (int i = 5; i <= 8; i++) {
			byte[] other = record(1, 2, -59);
			other[i] ^= 0x01;
			assertThrows("prefix byte " + i, Beacon.BeaconDecodeException.class, () -> Beacon.create(-59, other));
		}
	}

	@Test
	public void accuracyBandsAndDistance() {
		byte[] r = record(1, 2, -59);
		// An RSSI of 0 counts as no reading: accuracy -1 and UNKNOWN.
		Beacon unknown = Beacon.create(0, r);
		assertEquals(-1.0, unknown.getAccuracy(), 0);
		assertEquals(Beacon.Proximity.UNKNOWN, unknown.getProximity());
		assertEquals(Beacon.Proximity.IMMEDIATE, Beacon.create(-40, r).getProximity());
		Beacon atOneMetre = Beacon.create(-59, r);
		assertEquals(1.0, atOneMetre.getAccuracy(), 1e-9);
		assertEquals(Beacon.Proximity.NEAR, atOneMetre.getProximity());
		// -80 is still NEAR and -82 is FAR, so the band edge lies between them.
		assertEquals(Beacon.Proximity.NEAR, Beacon.create(-80, r).getProximity());
		assertEquals(Beacon.Proximity.FAR, Beacon.create(-82, r).getProximity());
		// distance from the tx power and the received strength: 10 dB weaker is sqrt(10) times as far
		assertEquals(1.0, atOneMetre.calculateDistance(), 1e-9);
		// -59 - (-69) = 10 dB, and 10^(10/20) = sqrt(10), about 3.16 m.
		assertEquals(Math.sqrt(10), Beacon.create(-69, r).calculateDistance(), 1e-9);
	}
}
