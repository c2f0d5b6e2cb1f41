package com.garbenor.waiqing.ui.report.arrival;

import com.garbenor.waiqing.ui.clientmanage.Company;

/**
 * A client on the map of deliveries: its company, place and contact, and the delivery people
 * (delivery_id, their ids joined) of its deliveries awaiting arrival.
 */
public class ArrivalDistribution extends Company {

	private static final long serialVersionUID = 1L;

	public String delivery_id = "";

	public ArrivalDistribution(String id) {
		super(id);
	}
}
