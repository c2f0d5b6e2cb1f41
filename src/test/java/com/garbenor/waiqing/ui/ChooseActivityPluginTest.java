package com.garbenor.waiqing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The choices of a choose screen: one choice replaces the last, many add up, the "no item"
 * stands alone, an interceptor can refuse an add, and a child is found up its parents.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class ChooseActivityPluginTest {

	static class Item extends IDObject{
		private static final long serialVersionUID = 1L;
		Item mParent;
		Item(String id, Item parent){
			super(id);
			mParent = parent;
		}
	}
	
	static class Params implements ChooseActivityPlugin.ChooseParamProvider<Item>{
		boolean mMulti;
		@Override public boolean isMultiChoose() { return mMulti; }
		@Override public boolean isDepartSelectable() { return false; }
		@Override public boolean isNoItem(Item item) { return "none".equals(item.getId()); }
	}
	
	private BaseActivity mActivity;
	
	private ChooseActivityPlugin<Item> create(Params params){
		BaseActivity a = mActivity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		ChooseActivityPlugin<Item> p = new ChooseActivityPlugin<Item>()
				.setChooseParamProvider(params)
				.setItemParentProvider(new ChooseActivityPlugin.ItemParentProvider<Item>() {
					@Override public Item getParent(Item item) { return item.mParent; }
					@Override public Collection<Item> getBrothers(Item item) { return Collections.emptyList(); }
					@Override public boolean isParentEquals(Item i1, Item i2) { return false; }
				});
		a.registerPlugin(p);
		return p;
	}

	@Test
	public void singleReplacesMultiAddsNoItemStandsAlone() {
		Params params = new Params();
		ChooseActivityPlugin<Item> p = create(params);
		Item a = new Item("a", null), b = new Item("b", null), none = new Item("none", null);
		p.addChooseItem(a);
		p.addChooseItem(b);
		assertEquals(Arrays.asList(b), p.getChooseItems());

		params.mMulti = true;
		p.addChooseItem(a);
		assertEquals(2, p.getChooseCount());
		p.toggleChooseItem(b);
		assertEquals(Arrays.asList(a), p.getChooseItems());

		p.addChooseItem(none);
		assertTrue(p.hasNoItem());
		assertEquals(1, p.getChooseCount());
		p.addChooseItem(b);
		assertFalse(p.hasNoItem());
		assertEquals(Arrays.asList(b), p.getChooseItems());
	}

	@Test
	public void interceptorRefusesAddAndParentsMakeChildren() {
		Params params = new Params();
		params.mMulti = true;
		final ChooseActivityPlugin<Item> p = create(params);
		final int[] changes = new int[1];
		mActivity.registerPlugin(new ChooseActivityPlugin.ChooseIntercepterPlugin<Item>() {
			@Override public boolean onInterceptAddItem(Item item) { return p.getChooseCount() >= 2; }
			@Override public boolean onInterceptRemoveItem(Item item) { return false; }
			@Override public boolean onInterceptIsChooseItem(Item item) { return false; }
		});
		mActivity.registerPlugin(new ChooseActivityPlugin.ChooseChangePlugin<Item>() {
			@Override public void onChooseChanged(ChooseActivityPlugin<Item> ap) { changes[0]++; }
		});
		Item dept = new Item("d", null), sub = new Item("s", dept), user = new Item("u", sub);
		p.addChooseItem(dept);
		p.addChooseItem(sub);
		p.addChooseItem(user);
		assertEquals(2, p.getChooseCount());
		assertFalse(p.isChooseItem(user));
		assertEquals(2, changes[0]);

		assertTrue(p.isChild(dept, user));
		assertFalse(p.isChild(user, dept));
	}
}
