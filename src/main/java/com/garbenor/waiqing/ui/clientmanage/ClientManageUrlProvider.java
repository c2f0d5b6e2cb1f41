/*
 * Collects the relative endpoint paths used by the client-management screens as public, non-final
 * fields, and maps UrlProvider's generic list, detail, add, edit and delete operations onto five
 * of them. The getters read the fields each time they are called, so a subclass or caller that
 * reassigns a path changes what they return.
 */
package com.garbenor.waiqing.ui.clientmanage;

import com.garbenor.waiqing.function.UrlProvider;

public abstract class ClientManageUrlProvider implements UrlProvider {
	
	/**
	 * Prefixes differ between endpoints, so the prefix cannot be derived from the field name: add
	 * uses "/client/clientele/add" while edit uses "/clientele/edit".
	 */
	public String ClientManageList = "/clientele/list";
	public String ClientManageGetType = "/client/clienteleAttr/gettype";
	public String ClientManageGetLevel = "/client/clienteleAttr/level";
	public String ClientManageClientType = "/clientele/classify";
	public String ClientManagePassage = "/clientele/passage";
	public String ClientManageFrom = "/clientele/source";
	public String ClientManageSuperior = "/client/clienteleAttr/superior";
	public String ClientManageProgress = "/clientele/progress";
	public String ClientManageGetArea = "/client/clienteleAttr/getarea";
	public String ClientManageDetail = "/clientele/detail";
	/**
	 * Inside this class, the simple name ClientManageRemark in an expression resolves to this
	 * String field, not to the class of the same name.
	 */
	public String ClientManageRemark = "/clientele/remark";
	public String ClientManageGetContact = "/clientele/getlistcontact";
	public String ClientManageUpsertRemark = "/clientele/upsertremark";
	public String ClientManageDelRemark = "/clientele/delremark";
	public String ClientManageContactList = "/clientele/contactlist";
	public String ClientManageSetMajor = "/clientele/setmajor";
	public String ClientManageAdd = "/client/clientele/add";
	public String ClientManageModify = "/clientele/edit";
	public String ClientManageDel = "/clientele/del";
	public String ClientManageGetMajor = "/clientele/majorcontact";
	public String ClientManageCancelMajor = "/clientele/cancelmajor";
	public String ClientManageContactDel = "/clientele/contactdel";
	public String ClientManageSearch = "/clientele/search";
	public String ClientList = "/clientele/clilist";
	public String ClientNearby = "/clientele/selectnear";
	public String GetNearbyClient = "/clientele/nearby";
	public String ClientAddressBooks = "/message/contactlist";
	public String MessageContactDetail = "/client/clienteleContact/contactdetail";
	public String MessageGetContact = "/client/clienteleContact/getcontact";
	public String AddClientAddressBooks = "/message/contactadd";
	public String ModifyClientAddressBooks = "/message/contactedit";
	public String DeleteClientAddressBooks = "/message/contactdel";
	public String ClientDistribute = "/client/clientele/distribution";
	public String ClientManageSetPhoto = "/client/clientele/setphoto";
	public String ClientManageEditLocation = "/client/clientele/editlocation";
	public String ClientManageStaffFollowRank = "/client/staff/follow";
	public String ClientManageStaffDevelop = "/client/staff/develop";
	public String ClientManageClientSales = "/client/clientele/sales";
	/**
	 * These two paths sit under "/web/" rather than the "/client" or "/clientele" prefixes used by
	 * the other paths.
	 */
	public String ClientManageCliStat = "/web/chart/cliBusiness";
	public String ClientManageAnalysis = "/web/tab/clianalyzee";
	public String ClientManageStaffDevelopRank = "/client/staff/developrank";
	public String ClientManageStaffSalesRank = "/client/staff/salesrank";
	public String ClientManageNoSales = "/client/clientele/nosales";
	public String ClientManageAuth = "/client/clientele/auth";
	public String ClientManageCheck = "/client/clientele/check";
	public String ClientManageSetting = "/client/clientele/setting";
	public String ClientManageVerify = "/client/clientele/verify";
	public String ClientHighSea = "/client/highSea/claimClient";
	/**
	 * The client code setting of a template (whether codes are given automatically).
	 */
	public String clientCodeSet = "/client/clientele/codeset";
	
	@Override
	public String getList() {
		return ClientManageList;
	}
	
	@Override
	public String getDetail() {
		return ClientManageDetail;
	}
	
	@Override
	public String getAdd() {
		return ClientManageAdd;
	}
	
	/**
	 * Edit maps to ClientManageModify, the field whose name does not follow the operation name.
	 */
	@Override
	public String getEdit() {
		return ClientManageModify;
	}
	
	@Override
	public String getDelete() {
		return ClientManageDel;
	}
	
}
