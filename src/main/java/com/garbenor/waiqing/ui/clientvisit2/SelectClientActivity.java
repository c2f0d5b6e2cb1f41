package com.garbenor.waiqing.ui.clientvisit2;

/**
 * 新建/编辑拜访计划-选择客户页面
 * 
 *
 */
public class SelectClientActivity extends com.garbenor.waiqing.ui.a.plan.client.SelectClientActivity{

}
