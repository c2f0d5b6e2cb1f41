package com.garbenor.waiqing.locate.strategy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChinaTerritoryTest {

	@Test
	public void tellsPointsInChinaFromThoseAbroad() {
		assertTrue(ChinaTerritory.isInChina(39.9087, 116.3975));	// Beijing
		assertTrue(ChinaTerritory.isInChina(31.2304, 121.4737));	// Shanghai
		assertTrue(ChinaTerritory.isInChina(43.8256, 87.6168));		// Urumqi
		assertTrue(ChinaTerritory.isInChina(20.0440, 110.1999));	// Haikou
		assertTrue(ChinaTerritory.isInChina(25.0330, 121.5654));	// Taipei
		assertFalse(ChinaTerritory.isInChina(35.6762, 139.6503));	// Tokyo
		assertFalse(ChinaTerritory.isInChina(37.5665, 126.9780));	// Seoul
		assertFalse(ChinaTerritory.isInChina(21.0278, 105.8342));	// Hanoi
		assertFalse(ChinaTerritory.isInChina(47.8864, 106.9057));	// Ulaanbaatar
	}
}
