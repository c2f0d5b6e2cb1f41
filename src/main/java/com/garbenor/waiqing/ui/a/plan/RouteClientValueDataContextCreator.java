package com.garbenor.waiqing.ui.a.plan;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.ui.a.fieldsitem.ValuesDataContextCreator;
import com.garbenor.waiqing.ui.clientmanage.Company;

import java.util.ArrayList;

/**
 * The clients of a route (its "client" list, in the route's order) as the client field's value:
 * their ids and names joined by commas, the clients themselves as the value's object (the client
 * chooser starts with them chosen).
 */
public class RouteClientValueDataContextCreator implements ValuesDataContextCreator{

	@Override
	public DataContext createDataContext(Propertys p) {
		ArrayList<Company> clients = p.getListValue("client", Company.class);
		if(clients == null || clients.size() == 0){
			return null;
		}
		StringBuilder ids = new StringBuilder();
		StringBuilder names = new StringBuilder();
		for(Company c : clients){
			if(ids.length() > 0){
				ids.append(",");
				names.append(",");
			}
			ids.append(c.getId());
			names.append(c.getName());
		}
		DataContext dc = new DataContext(ids.toString(), names.toString());
		dc.object = clients;
		return dc;
	}
}
