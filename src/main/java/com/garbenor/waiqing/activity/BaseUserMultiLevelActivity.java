/*
 * Shows a department tree one level at a time, where each level is a list of departments and
 * users, and lets the user choose users (and departments, when the intent allows it). onCreate
 * sizes the left and right widths, adds an empty root level, registers the choose plugin and wires
 * either the chosen-item bar or the bottom tab bar, plus search. A department click pushes the
 * level event with that department's id, and when the event ends handleDeptChilds fills the next
 * level, adding it or reusing it; the root level is driven by a pull-to-refresh plugin. Levels are
 * kept in mLevelInfos from root to deepest, the LevelHandler places their views, and many plugin
 * interfaces can replace widths, event code, adapters, filters and click handling. On finish the
 * chosen items become a result of comma-joined ids and names.
 */
package com.garbenor.waiqing.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.common.pulltorefresh.SimpleAdapterCreator;
import com.garbenor.common.pulltorefresh.SimpleAdapterEmptyChecker;
import com.garbenor.common.pulltorefresh.XPullToRefreshPlugin;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.ContentStatusViewProvider;
import com.garbenor.core.Event;
import com.garbenor.core.SimpleContentStatusViewProvider;
import com.garbenor.core.XApplication;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.impl.HttpPageParam;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.adapter.BaseUserAdapter;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.ChooseActivityPlugin;
import com.garbenor.waiqing.ui.FastSearchPlugin;
import com.garbenor.waiqing.ui.FinishActivityPositiveButtonDialogClickListener;
import com.garbenor.waiqing.ui.SearchPlugin;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.a.multilevel.DeptRecursiveUids;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * 多级选人树
 *
 */
public abstract class BaseUserMultiLevelActivity extends BaseActivity 
								implements	View.OnClickListener,AbsListView.OnScrollListener,AdapterView.OnItemClickListener,
											ChooseActivityPlugin.ChooseParamProvider<BaseUser>,SearchPlugin.SearchInterface,
											it.sephiroth.android.library.widget.AdapterView.OnItemClickListener{
	
	/**
	 * Intent boolean extra that turns on department selection and the title-right choose-all
	 * button.
	 */
	public static final String Extra_DepartSelect = "departselect";
	
	/**
	 * Created in onCreate before the first addLevel, whose addLevelView call needs it.
	 */
	protected LevelHandler mLevelHandler;
	/**
	 * Holds the chosen set, and every choose, remove and toggle helper below delegates to it. It
	 * is registered in onCreate only after the root level has been added.
	 */
	private ChooseActivityPlugin<BaseUser> mChoosePlugin;
	/**
	 * The default links items to their parents through MultiLevelChooseParentProvider and reads
	 * the choose parameters (multi-choose, department-selectable, no-item) from this activity.
	 */
	public ChooseActivityPlugin<BaseUser> onCreateChooseActivityPlugin(){
		return new ChooseActivityPlugin<BaseUser>()
			.setItemParentProvider(new MultiLevelChooseParentProvider(this))
			.setChooseParamProvider(this);
	}
	/**
	 * Left width in pixels; the right width is the screen width minus this value.
	 */
	private int mLeftWidth;
	private int mRightWidth;
	
	/**
	 * OK button visibility as captured after creation; handleDeptChilds restores it once the root
	 * level has items again.
	 */
	private boolean mBtnOKVisible;
	
    @Override  
    protected void onCreate(Bundle savedInstanceState) {
    	// Registered before super.onCreate, so it already exists while the base class creates the
    	// activity.
    	registerPlugin(new MultiLevelBackLevelActivityPlugin());
        super.onCreate(savedInstanceState);
        mViewContent = (ViewGroup) findViewById(R.id.viewContent);
        
        // Each LeftWidthPlugin is asked in turn and each answer overwrites the previous one, so
        // the last plugin's value counts. A final value of 0 falls back to initLeftWidth.
        for(LeftWidthPlugin p:getPlugins(LeftWidthPlugin.class)){
        	mLeftWidth = p.onInitLeftWidth();
        }
        if(mLeftWidth == 0){
        	mLeftWidth = initLeftWidth();
        }
        // For example, a 1080 px screen with a 240 px left width leaves a right width of 840 px.
        mRightWidth = XApplication.getScreenWidth() - mLeftWidth;
        mLevelHandler = onCreateLevelHandler();
        
        //add first level
        boolean bAdd = true;
    	// A single plugin returning false is enough to stop the root level from being added here.
    	for(AddLevelOnCreatePlugin p:getPlugins(AddLevelOnCreatePlugin.class)){
    		if(!p.isAddLevelOnCreate()){
    			bAdd = false;
    			break;
    		}
    	}
        if(bAdd){
        	// The root level starts empty with a null department id. This call also creates
        	// mFirstLevelPullToRefreshPlugin, which pushExcuteCodeEvent uses for root loads.
        	addLevel(null, new ArrayList<BaseUser>());
        }
        
        // Created only now, after the root level exists.
        registerPlugin(mChoosePlugin = onCreateChooseActivityPlugin());
        // Any change of choice repaints the two deepest levels and the search list, and re-labels
        // the choose-all button.
        registerPlugin(new ChooseActivityPlugin.ChooseChangePlugin<BaseUser>(){
			@Override
			public void onChooseChanged(ChooseActivityPlugin<BaseUser> ap) {
				invalidateListViews();
				updateTitleRightView();
			}
        });
        
        //choose ui manager
        if(isMultiChoose()){
            // In multi-choose mode the horizontal chosen bar and the OK button are used; in single
            // choice both are hidden and the bottom tab bar is shown if the layout has one.
            mHListView = (HListView) findViewById(R.id.lvChoose);
        	mBtnOK = (TextView) findViewById(R.id.btnOK);
        	mBtnOK.setOnClickListener(this);
        	registerPlugin(new ChooseItemAdapterActivityPlugin(new ChooseItemAdapter()).setHListView(mHListView, mChoosePlugin));
        	registerPlugin(new ChooseBtnActivityPlugin<BaseUser>(mBtnOK));
        	// Outside image mode the chosen bar is hidden and the choose area gets a tab
        	// background instead; this class's isChooseBarImageMode returns true, so only an
        	// override reaches this branch.
        	if(!isChooseBarImageMode()){
        		mHListView.setVisibility(View.GONE);
        		View viewChoose = findViewById(R.id.viewChoose);
        		if(viewChoose != null){
        			viewChoose.setBackgroundResource(R.drawable.tab_bg_110h);
                }
            }
        }else{
        	WUtils.hideView(this, R.id.viewChoose);
        	WUtils.hideView(this, R.id.btnOK);
        	
        	View tabBtnView = findViewById(R.id.hlv);
        	if(tabBtnView != null ){
        		tabBtnView.setVisibility(View.VISIBLE);
        		mTabButtonAdapter = WUtils.initBottomTabUI(this);
            }
        }
        
        // An empty search event code turns search off. Otherwise a SearchPlugin is created only
        // when the layout has etSearch, and clicks on its results come back to onItemClick.
        if(TextUtils.isEmpty(getSearchEventCode())){
        	WUtils.hideView(this, R.id.viewSearchBar);
        	WUtils.hideView(this, R.id.viewSearch);
        }else{
        	mEditText = (EditText) findViewById(R.id.etSearch);
            if(mEditText != null){
            	mSearchPlugin = new SearchPlugin(this).setOnItemClickListener(this);
            	registerPlugin(mSearchPlugin);
            }
        }
        if(isDepartSelectable()){
        	// Its text is switched between choose-all and cancel by updateTitleRightView, and its
        	// clicks reach onClick.
        	View v = addTextButtonInTitleRight(R.string.choose_all);
        	v.setOnClickListener(this);
        }
        if(mEditText != null){
        	registerPlugin(new FastSearchPlugin(this, mEditText));
        }
    }

    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Scrolling pauses the image loader in onScrollStateChanged; resuming it here keeps it
		// from staying paused when the activity closes during a scroll.
		XApplication.resumeImageLoader();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if(mBtnOK != null){
			// Captured once after creation, so that handleDeptChilds can restore this visibility
			// after an empty root level has hidden the button.
			mBtnOKVisible = mBtnOK.getVisibility() == View.VISIBLE;
		}
		// Loads the root level; a null department id means the root.
		pushExcuteCodeEvent(null);
	}

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		// The title is taken from the intent extra "id".
		ba.mTitleText = getIntent().getStringExtra("id");
		if(isMultiChoose() && this.isChooseBarImageMode()){
			ba.mAddBackButton = true;
		}
		ba.mActivityLayoutId = R.layout.activity_multilevel;
	}

	@Override
	public View addTextButtonInTitleRight(int textResId) {
		if(getBaseScreen().getViewTitleRight() == null){
			return super.addTextButtonInTitleRight(textResId);
		}else{
			return null;
		}
	}


	@Override
	public boolean isMultiChoose(){
		return getIntent().getBooleanExtra("multichoose", false);
	}
	@Override
	public boolean isDepartSelectable(){
		return getIntent().getBooleanExtra(Extra_DepartSelect, false);
	}
	public boolean isChooseBarImageMode(){
		return true;
	}
	
	protected HListView mHListView;
	protected TextView mBtnOK;

	public final String getExcuteEventCode(){
		// Only the first registered LevelDataEventCodePlugin is consulted. Without one,
		// onGetExcuteEventCode is used (null by default), and a null or empty code turns level
		// loading off.
		for(LevelDataEventCodePlugin p:getPlugins(LevelDataEventCodePlugin.class)){
			return p.getLevelDataEventCode();
		}
		return onGetExcuteEventCode();
	}
	protected String onGetExcuteEventCode(){
		return null;
	}
	@Override
	public String getSearchEventCode(){
		return null;
	}
	
	protected int initLeftWidth(){
		// Default left width: 80 dp converted to pixels.
		return SystemUtils.dipToPixel(this, 80);
	}
	
	protected ViewGroup mViewContent;
	protected SearchPlugin mSearchPlugin;
	protected EditText mEditText;
	/**
	 * Ordered from the root at index 0 to the deepest open level.
	 */
	protected List<LevelInfo> mLevelInfos = new ArrayList<LevelInfo>();
	protected MultiLevelPullToRefreshPlugin mFirstLevelPullToRefreshPlugin;
	/**
	 * The department whose children were requested last; handleDeptChilds drops replies for any
	 * other non-root department.
	 */
	protected String mClickDepartId;
	/**
	 * Set through setIsAnimating. While it is true, department clicks and requests to remove a
	 * level are ignored.
	 */
	protected boolean mIsAnimating;
	protected TabButtonAdapter mTabButtonAdapter;
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		if(item != null && item instanceof BaseUser){
			BaseUser sub = (BaseUser) item;
			BaseUserAdapter adapter = null;
			if(mSearchPlugin != null && mSearchPlugin.getListView() == parent){
				adapter = mSearchPlugin.getSearchAdapter();
			}
			if(adapter == null){
				adapter = (BaseUserAdapter) parent.getTag();
			}
			if(adapter != null){
				for(OnMultiLevelItemClickPlugin p:getPlugins(OnMultiLevelItemClickPlugin.class)){
					if(p.onHandleMultiLevelItemClick(adapter, sub)){
						return;
					}
				}
				onItemClicked(adapter, sub);
			}
		}
	}
	
	/**
	 * A department opens its next level unless it was clicked in search results or an animation is
	 * running. A user is toggled in multi-choose mode; in single choice it is added and
	 * onHandleSingleSelect is called.
	 */
	protected void onItemClicked(BaseUserAdapter adapter,BaseUser sub){
		if(sub.isDept()){
			if(mSearchPlugin == null || adapter != mSearchPlugin.getSearchAdapter()){
				if(mIsAnimating){
					return ;
				}
				requestOpenNextLevel(sub.getId());
			}
		}else{
			if(isMultiChoose()){
				toggleChooseItem(sub);
			}else{
				mChoosePlugin.addChooseItem(sub);
				onHandleSingleSelect();
			}
		}
	}
	
	/**
	 * Hook for single-choice handling, empty by default.
	 */
	protected void onHandleSingleSelect(){
		
	}
	
	public int getLeftWidth(){
		return mLeftWidth;
	}
	public int getRightWidth(){
		return mRightWidth;
	}
	
	public ViewGroup getViewContent(){
		return mViewContent;
	}
	
	/**
	 * Opens the level under the department: its children are asked for (the execute event).
	 */
	public void requestOpenNextLevel(String departId){
		// The next level appears only once the event ends and handleDeptChilds receives the
		// children.
		pushExcuteCodeEvent(departId);
	}
	
	public final void pushExcuteCodeEvent(String departId){
		// Nothing happens when no event code is set.
		String code = getExcuteEventCode();
		if(!TextUtils.isEmpty(code)){
			// Recorded so that late replies for a different department are ignored.
			mClickDepartId = departId;
			// The event carries the department id at parameter index 0 and the HTTP values map.
			Event e = pushEvent(code,departId,buildHttpValues());
			// For a root load, any pending load-more is cancelled and this event becomes the only
			// refresh event, so pull-to-refresh follows it.
			if(isRootLevel(departId)){//加载第一级
				mFirstLevelPullToRefreshPlugin.cancelLoadMore();
				mFirstLevelPullToRefreshPlugin.clearRefreshEvents();
				mFirstLevelPullToRefreshPlugin.addRefreshEvent(e);
				
			}
		}
	}
	
	@Override
	public HashMap<String, String> buildSearchValues(String content) {
		// Search requests use the same values as level loads, plus whatever onBuildSearchValues
		// adds.
		HashMap<String, String> values = buildHttpValues();
		onBuildSearchValues(values);
		return values;
	}
	public void onBuildSearchValues(HashMap<String, String> values) {}
	
	public final HashMap<String,String> buildHttpValues(){
		// Plugins fill the map first, then onBuildHttpValues may add to it or overwrite entries.
		HashMap<String,String> values = new HashMap<String, String>();
		WUtils.buildHttpValuesByPlugin(this, values);
		onBuildHttpValues(values);
		return values;
	}
	public void onBuildHttpValues(HashMap<String,String> values){}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		// Only the level-data event is handled here; every event still goes through the base class
		// first.
		if(event.isEventCode(getExcuteEventCode())){
			onExecuteEventRunEnd(event);
		}
	}
	
	protected void onExecuteEventRunEnd(Event event){
		// Parameter 0 is the department id, null for the root. An HttpPageParam on the event marks
		// a load-more page, whose items are appended instead of replacing the list. A failed event
		// changes nothing here.
		String departId = (String) event.getParamAtIndex(0);
		if(event.isSuccess()){
			List<BaseUser> users = (List<BaseUser>) event.findReturnParam(List.class);
			handleDeptChilds(event.findParam(HttpPageParam.class) != null,departId, users);
		}
	}
	
	/**
	 * For the root, the first page creates or refreshes level 0, later pages append to it, and the
	 * OK button is then shown or hidden depending on whether the root has items. For any other
	 * department, the level that contains it is found and the level after it receives the
	 * children.
	 */
	protected <T extends BaseUser> void handleDeptChilds(boolean bLoadMore,String departId,Collection<T> users){
		LevelInfo li = null;
		if(isRootLevel(departId)){
			li = WUtils.getFirstItem(mLevelInfos);
			mFirstLevelPullToRefreshPlugin.onFirstLoadSuccess();
			if(li == null){
				li = addLevel(departId, users);
			}else{
				if(bLoadMore){
					li.mAdapter.addAll(users);
				}else{
					updateAdapter(departId, li.mAdapter, users);
				}
            }
			if(li != null){
				if(li.mAdapter.getAllItem().size() > 0){
					if(mBtnOK != null && mBtnOKVisible){
						mBtnOK.setVisibility(View.VISIBLE);
                    }
                }else{
                	if(mBtnOK != null){
                		mBtnOK.setVisibility(View.INVISIBLE);
                    }
                }
            }
			return;
		}else if(!departId.equals(mClickDepartId)){
			return ;
		}
		// Finds the index of the level that holds departId and makes that department the mParent
		// of each child, which is what the choose-all helpers read.
		int pos = 0;
		for(LevelInfo temp : mLevelInfos){
			BaseUser parent = temp.mAdapter.mMapIdToDepts.get(departId);
			if(parent != null){
				for(T bu:users){
					bu.mParent = parent;
				}
				li = temp;
				break;
			}
			pos++;
		}
		if(li != null){
			// For example, a department found at index 1 refills index 2 if that level is open and
			// otherwise adds it; levels deeper than pos+1 are not touched here.
			LevelInfo next = getLevel(pos+1);
			if(next == null){
				addLevel(departId, users);//添加下一级
			}else{
				next.mLastDeptId = departId;
				updateAdapter(departId, next.mAdapter, users);
			}
			// Highlights the opened department in its own level and tells subclasses through
			// onDepartSelected.
			BaseUser bu = li.mAdapter.findDepart(departId);
			li.mAdapter.setSelectItem(bu);
			onDepartSelected(bu);
		}
	}
	
	/**
	 * Hook, empty by default.
	 */
	protected void onDepartSelected(BaseUser bu){}
	
	public BaseUserAdapter getSearchAdapter(){
		return mSearchPlugin != null ? mSearchPlugin.getSearchAdapter() : null;
	}
	
	public SearchPlugin getSearchPlugin(){
		return mSearchPlugin;
	}
	
	@Override
	public final void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onXBackPressed() {
		// Back first closes an open search; the base handling runs only when nothing was handled.
		if(!handleBackPressed()){
			super.onXBackPressed();
		}
	}

	public boolean handleBackPressed(){
		return searchBack();
	}
	
	public List<LevelInfo> getLevelInfos(){
		return mLevelInfos;
	}
	public TabButtonAdapter getTabButtonAdapter(){
		return mTabButtonAdapter;
	}
	
	protected boolean searchBack(){
		// Returns true only when a showing search was closed.
		boolean bHandle = false;
		if(mSearchPlugin != null){
			if(mSearchPlugin.isSearchShowing()){
				mSearchPlugin.searchBack();
				bHandle = true;
			}
		}
		return bHandle;
	}
	
	public void showSureCancelFillDialog(){
		// The positive button's listener is FinishActivityPositiveButtonDialogClickListener.
		this.showYesNoDialog(R.string.yes, R.string.no, 
				R.string.dialog_cancel_fill_msg, 
				new FinishActivityPositiveButtonDialogClickListener(this));
	}
	
	protected void onLevelCountChanged(){
		// Only the deepest level shows users, and the level just left of it shows departments
		// only. Levels further left are not changed here. Plugins and the choose-all label are
		// updated afterwards.
		int size = mLevelInfos.size();
		if(size > 0){
			LevelInfo li = getLastLevel();
			li.mAdapter.setShowUser(true);
			if(size > 1){
				LevelInfo liLeft = getLevel(size-2);
				liLeft.mAdapter.setShowUser(false);
			}
		}
		
		for(LevelCountPlugin p:getPlugins(LevelCountPlugin.class)){
			p.onLevelCountChanged();
		}
		updateTitleRightView();
	}
	
	protected final boolean isChooseItem(BaseUser bu){
		return mChoosePlugin.isChooseItem(bu);
		
	}

	@Override
	public void onClick(View v) {
		// OnViewClickPlugins may consume the click. A viewForClick view carries its BaseUser as
		// its tag: a department is chosen when departments are selectable and opened otherwise,
		// while a user is handled as in onItemClicked. The title-right button chooses or
		// un-chooses the whole last level depending on its current text.
		for(OnViewClickPlugin p:getPlugins(OnViewClickPlugin.class)){
			if(p.onViewClicked(v)){
				return ;
			}
		}

		if(v.getId() == R.id.btnOK){
			onOKBtnClick(v);
		}else if(v.getId() == R.id.viewForClick){
			BaseUser bu = (BaseUser) v.getTag();
			if(bu.isDept()){
				if(isDepartSelectable()){
					toggleChooseItem(bu);
				}else if(!mIsAnimating){
					pushExcuteCodeEvent(bu.getId());
				}
			}else {
				if(isMultiChoose()){
					toggleChooseItem(bu);
				}else{
					mChoosePlugin.addChooseItem(bu);
					onHandleSingleSelect();
				}
			}
		}else if(v == getBaseScreen().getViewTitleRight()){
			if(isDepartSelectable()){
				String str = getString(R.string.choose_all);
				if(str.equals(((TextView)getBaseScreen().getViewTitleRight()).getText())){
					chooseLastLevelAll();
				}else{
					removeChooseLastLevelAll();
				}
			}
		}
	}
	
	protected void onOKBtnClick(View v) {}
	
	@Override
	public void onItemClick(it.sephiroth.android.library.widget.AdapterView<?> parent,View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		if(item != null && item instanceof BaseUser){
			BaseUser bu = (BaseUser) item;
			removeChooseItem(bu);
		}
	}
	
	public void removeAllLevelExcludeFirst(){
		// The root level keeps its view but its adapter is emptied; every deeper level has its
		// view removed and is dropped from the list.
		Iterator<LevelInfo> itLevel = mLevelInfos.iterator();
		if(itLevel.hasNext()){
			LevelInfo li = itLevel.next();
			li.mAdapter.clear();
        }
		while(itLevel.hasNext()){
			LevelInfo li = itLevel.next();
			removeLevelView(li);
			itLevel.remove();
        }
		fixLastLevelAfterRemove();
	}
	
	protected void updateTitleRightView(){
		// Shows cancel when every item in the last level is chosen and choose-all otherwise; an
		// empty last level counts as fully chosen.
		if(isDepartSelectable()){
			TextView tv = (TextView) getBaseScreen().getViewTitleRight();
			if(tv != null){
				if(isAllChoose(getLastLevel())){
					tv.setText(R.string.cancel);
				}else{
					tv.setText(R.string.choose_all);
				}
			}
		}
	}
	
	/**
	 * 全选本级
	 */
	public void chooseLastLevelAll(){
		// When the first item of the last level has a parent, that parent department is chosen in
		// place of its children; otherwise each item in the level is chosen.
		if(isDepartSelectable()){
			LevelInfo li = getLastLevel();
			if(li != null && li.mAdapter.getCount() > 0){
				BaseUser bu = (BaseUser) li.mAdapter.getItem(0);
				if(bu.mParent != null){
					addChooseItem(bu.mParent);
				}else{
					for(BaseUser user:li.mAdapter.getAllItem()){
						addChooseItem(user);
					}
				}
			}
		}
	}
	
	/**
	 * 取消本级全选
	 */
	public void removeChooseLastLevelAll(){
		// The reverse of chooseLastLevelAll: removes the parent department if it is chosen,
		// otherwise removes each item in the level.
		if(isDepartSelectable()){
			LevelInfo li = getLastLevel();
			if(li != null && li.mAdapter.getCount() > 0){
				BaseUser bu = (BaseUser) li.mAdapter.getItem(0);
				BaseUser parent = bu.mParent;
				if(parent != null && isChooseItem(parent)){
					removeChooseItem(parent);
                }else{
                	for(BaseUser user:li.mAdapter.getAllItem()){
						removeChooseItem(user);
					}
                }
            }
		}
	}
	
	protected final void toggleChooseItem(BaseUser bu){
        mChoosePlugin.toggleChooseItem(bu);
	}
	
	@Override
	public boolean isNoItem(BaseUser item) {
		return false;
	}
	
	protected final boolean hasNoItem(){
		return mChoosePlugin.hasNoItem();
	}
	
	protected final void addChooseItem(BaseUser bu){
		mChoosePlugin.addChooseItem(bu);
	}
	public boolean isAllChoose(LevelInfo li){
		// A null level gives false, while a level with no items gives true.
		if(li != null){
			for(BaseUser bu:li.mAdapter.getAllItem()){
				if(!isChooseItem(bu)){
					return false;
				}
			}
			return true;
		}
		return false;
	}
	/**
	 * 是否是子
	 * @param parent 父节点
	 * @param child 子节点
	 */
	public final boolean isChild(BaseUser parent,BaseUser child){
		return mChoosePlugin.isChild(parent, child);
	}
	
	protected final void addNoItem(BaseUser bu){
		mChoosePlugin.addNoItem(bu);
	}
	
	protected final void removeChooseItem(BaseUser bu){
		mChoosePlugin.removeChooseItem(bu);
		
	}
	
	protected final void removeAllChoose(){
		mChoosePlugin.removeAllChoose();
	}
	
	public final int getChooseItemCount(){
		return mChoosePlugin.getChooseCount();
	}
	
	public final Collection<BaseUser> getChooseItems(){
		return mChoosePlugin.getChooseItems();
	}
	
	public void disableRefresh(){
		if(mFirstLevelPullToRefreshPlugin != null){
			mFirstLevelPullToRefreshPlugin.disableRefresh();
		}
	}
	
	public boolean isRootLevel(String departId){
		// A null or empty id marks the root level.
		return TextUtils.isEmpty(departId);
	}
	
	protected void setNoResultTextId(int textId){
		setNoResultText(getString(textId));
	}
	protected void setNoResultText(String content){
		// Applies to the root level's empty view and to the search empty view, whichever exist.
		if(mFirstLevelPullToRefreshPlugin != null){
			mFirstLevelPullToRefreshPlugin.getContentStatusViewProvider().setNoResultText(content);
		}
		if(mSearchPlugin != null){
			mSearchPlugin.getContentStatusViewProvider().setNoResultText(content);
		}
	}
	
	public LevelInfo findLevel(BaseUser bu){
		// Departments and users are looked up by id separately, and the first level that contains
		// the id is returned.
		return bu.isDept() ? findContainDepartIdLevel(bu.getId()) : findContainUserIdLevel(bu.getId());
	}
	
	public LevelInfo findContainDepartIdLevel(String departId){
		for(LevelInfo li:mLevelInfos){
			if(li.mAdapter.containDept(departId)){
				return li;
			}
		}
		return null;
	}
	
	public LevelInfo findContainUserIdLevel(String userId){
		for(LevelInfo li:mLevelInfos){
			if(li.mAdapter.containUser(userId)){
				return li;
			}
		}
		return null;
	}
	
	public final <T extends BaseUser> LevelInfo addLevel(String departId,Collection<T> users){
		// Returns null and adds nothing when the layout has no viewContent. The root level gets a
		// new pull-to-refresh plugin, which replaces mFirstLevelPullToRefreshPlugin, while deeper
		// levels get a plain ListView.
		if(mViewContent != null){
			LevelInfo li = new LevelInfo();
			BaseUserAdapter adapter = onCreateUserAdapter();
			BaseAdapter modifiedAdapter = adapter;
			// Each LevelAdapterModificationPlugin wraps the result of the one before it. Only the
			// wrapped adapter is displayed, while the raw BaseUserAdapter stays in LevelInfo and
			// as the list tag.
			for(LevelAdapterModificationPlugin p:getPlugins(LevelAdapterModificationPlugin.class)){
				modifiedAdapter = p.onModificationLevelAdapter(li,modifiedAdapter);
			}
			// Filled before the list view exists, so filter plugins and the department-name cache
			// also see the first items.
			updateAdapter(departId, adapter, users);
			onInitBaseUserAdapter(departId, adapter);
			
			ListView lv;
			if(isRootLevel(departId)){
				mFirstLevelPullToRefreshPlugin = new MultiLevelPullToRefreshPlugin();
				// The root is not refreshed on creation and stays hidden until its first load, and
				// its emptiness is judged by the raw adapter.
				mFirstLevelPullToRefreshPlugin.setIsCreateRefresh(false);
				mFirstLevelPullToRefreshPlugin.setIsHideViewFirstLoad(true);
				mFirstLevelPullToRefreshPlugin.setAdapterEmptyChecker(new SimpleAdapterEmptyChecker(adapter));
				mFirstLevelPullToRefreshPlugin.setAdapterCreator(new SimpleAdapterCreator(this, onCreateListAdapter(departId, modifiedAdapter)));
				registerPlugin(mFirstLevelPullToRefreshPlugin);
				lv = mFirstLevelPullToRefreshPlugin.getListView();
				li.mContentView = mFirstLevelPullToRefreshPlugin.getRefreshView();
			}else{
				lv = new ListView(this);
				li.mContentView = lv;
				lv.setAdapter(onCreateListAdapter(departId, modifiedAdapter));
			}
			WUtils.initListView(lv);
			lv.setOnItemClickListener(this);
			lv.setOnScrollListener(this);
			li.mContentView.setBackgroundColor(Color.WHITE);
			li.mListView = lv;
			li.mAdapter = adapter;
			li.mLastDeptId = departId;
			
			lv.setTag(adapter);
			// Adds the level to the list, updates which levels show users, then hands the level to
			// the LevelHandler.
			addLevel(li);
            return li;
		}
		return null;
	}
	
	protected void onInitFirstLevelPullToRefreshPlugin(){}
	
	/**
	 * Pull-to-refresh for the root level: pulling down reloads the root from scratch, pulling up
	 * does nothing, and load-more pushes the level event with a null department id.
	 */
	public static class MultiLevelPullToRefreshPlugin extends XPullToRefreshPlugin<BaseUserMultiLevelActivity> implements PullToRefreshPlugin.PullToRefreshListener{
		
		public MultiLevelPullToRefreshPlugin(){
			// No footer is added, and clicking the title does not scroll to the first item.
			mAddFooter = false;
			setIsScrollToFirstItemWhenClickTitle(false);
		}
		
		@Override
		protected ListView onCreateListView() {
			// Inflates the pull-to-refresh layout and returns the ListView inside it; scrolling
			// stays enabled during a refresh.
			mRefreshView = (PullToRefreshListView) SystemUtils.inflate(mActivity, R.layout.pulltorefresh);
			mRefreshView.setOnRefreshListener(this);
			mRefreshView.setScrollingWhileRefreshingEnabled(true);
			this.setPullToRefreshListener(this);
			return mRefreshView.getRefreshableView();
		}
		
		@Override
		protected ContentStatusViewProvider onCreateContentStatusViewProvider() {
			// Status views are not added to a content frame. The fail and no-result views become
			// the pull-to-refresh list's empty view instead, so they appear inside the root level.
			return new SimpleContentStatusViewProvider(mActivity){

				@Override
				public void addContentView(View view, FrameLayout.LayoutParams lp) {
				}

				@Override
				public void showFailView() {
					super.showFailView();
					mRefreshView.setEmptyView(mViewFail);
				}

				@Override
				public void showNoResultView() {
					super.showNoResultView();
					mRefreshView.setEmptyView(mViewNoResult);
				}
				
			};
		}

		@Override
		public void onPullDownToRefresh() {
			mActivity.pushExcuteCodeEvent(null);//刷新第一页,清空一切
		}

		@Override
		public void onPullUpToRefresh() {
		}

		@Override
		public void onStartLoadMore(XEndlessAdapter adapter) {
			// The null department id routes the result to the root level, where handleDeptChilds
			// appends it when the event carries an HttpPageParam.
			pushEventLoad(mActivity.getExcuteEventCode(), null,mActivity.buildHttpValues());
		}
		
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Image loading pauses while any level list scrolls and resumes when it comes to rest.
		if(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
    		XApplication.pauseImageLoader();
    	}else{
    		XApplication.resumeImageLoader();
    	}
	}
	protected void onInitBaseUserAdapter(String departId,BaseUserAdapter adapter){}
	
	@Override
	public BaseUserAdapter createSearchAdapter() {
		return onCreateUserAdapter();
	}
	
	public static interface BaseUserAdapterCreatePlugin extends ActivityBasePlugin{
		public BaseUserAdapter onCreateBaseUserAdapter();
	}
	
	protected BaseUserAdapter onCreateUserAdapter(){
		// The first non-null adapter from a BaseUserAdapterCreatePlugin is used, otherwise a
		// MultiChooseUserAdapter. The same choice also builds the search adapter.
		for(BaseUserAdapterCreatePlugin p:getPlugins(BaseUserAdapterCreatePlugin.class)){
			BaseUserAdapter adapter = p.onCreateBaseUserAdapter();
			if(adapter != null){
				return adapter;
			}
		}

		return new MultiChooseUserAdapter(this);
	}
	protected BaseAdapter onCreateListAdapter(String departId,BaseAdapter adapter){
		return adapter;
	}
	protected <T extends BaseUser> void updateAdapter(String departId,BaseUserAdapter adapter,Collection<T> users){
		// Each FilterItemsPlugin receives the previous plugin's output. The filtered items replace
		// the adapter's contents, and department names are cached by id.
		for(FilterItemsPlugin<T> p:getPlugins(FilterItemsPlugin.class)){
			users = p.onFilterItems(users);
		}
		adapter.replaceAll(users);
		for(BaseUser bu:users){
			if(bu != null && bu.isDept()){
				mDeptNames.put(bu.getId(), bu.getName());
			}
		}
		
		updateTitleRightView();
	}
	
	/** Each department's users (all levels below it), by department id; read by the dept chip choose bar. */
	private HashMap<String, DeptRecursiveUids> mDeptUidsCache = new HashMap<String, DeptRecursiveUids>();
	/** The names of the departments the levels have shown, kept after their level is closed. */
	private HashMap<String, String> mDeptNames = new HashMap<String, String>();
	
	/**
	 * The live map is returned, so entries put in by callers are the ones toggleDept reads.
	 */
	public HashMap<String, DeptRecursiveUids> getDeptUidsCache(){
		return mDeptUidsCache;
	}
	
	public String getCachedDeptName(String deptId){
		return mDeptNames.get(deptId);
	}
	
	/**
	 * A department's chip: when all its users are chosen they are all taken out of the choice,
	 * else those of them the levels show are chosen.
	 */
	public void toggleDept(String deptId){
		// Does nothing for a department with no cached ids.
		DeptRecursiveUids uids = mDeptUidsCache.get(deptId);
		if(uids == null){
			return;
		}
		List<BaseUser> chosen = new ArrayList<BaseUser>();
		// Counts chosen non-department items whose id is in the set. For example, with ids {a,b,c}
		// and a and b chosen, 2 < 3, so the missing ones are added; with all three chosen, all
		// three are removed.
		for(BaseUser bu:getChooseItems()){
			if(bu != null && !bu.isDept() && uids.uids.contains(bu.getId())){
				chosen.add(bu);
			}
		}
		if(chosen.size() >= uids.uids.size()){
			for(BaseUser bu:chosen){
				removeChooseItem(bu);
			}
		}else{
			// Only users that some open level currently shows can be added; ids with no visible
			// user are skipped.
			for(String uid:uids.uids){
				LevelInfo li = findContainUserIdLevel(uid);
				if(li != null){
					BaseUser bu = li.mAdapter.findUser(uid);
					if(bu != null && !isChooseItem(bu)){
						addChooseItem(bu);
					}
				}
			}
		}
	}

	public void setIsAnimating(boolean bAnimating){
		mIsAnimating = bAnimating;
	}
	public boolean isAnimating(){
		return mIsAnimating;
	}
	
	public LevelHandler getLevelHandler(){
		return mLevelHandler;
	}
	
	/**
	 * 多级选员关键部分
	 *
	 */
	public static interface LevelHandler{
		/**
		 *  添加界面，提供动画
		 */
		void addLevelView(BaseUserMultiLevelActivity parent,List<LevelInfo> levelInfos,LevelInfo li);
		/**
		 * 删除最上层的Level时的动画
		 */
		boolean removeLastLevel(BaseUserMultiLevelActivity parent);
	}
	
	/**
	 * One open level: the content view (the refresh wrapper for the root, the list itself
	 * otherwise), the list, the raw adapter, and the wrap and shadow views that removal and
	 * fixLastLevelAfterRemove use.
	 */
	public static class LevelInfo{
		public View mContentView;
		public ListView mListView;
		public BaseUserAdapter mAdapter;
		public View mWrapView;
		public View mViewShadow;
		/** The department (or user) the level was opened from; null for the root level. */
		public String mLastDeptId;
		
		public ListView getListView(){
			return mListView;
		}
	}
	
	public static interface OnViewClickPlugin extends ActivityBasePlugin{
		/** 执行后返回true不再执行默认方法 */
		public boolean onViewClicked(View v);
	}
	
	public static interface OnMultiLevelItemClickPlugin extends ActivityBasePlugin{
		/** 执行后返回true不再执行默认方法 */
		public boolean onHandleMultiLevelItemClick(BaseUserAdapter adapter,BaseUser item);
	}
	
	public LevelHandler onCreateLevelHandler(){
		// The first non-null handler from an OnCreateLevelHandlerPlugin wins, otherwise a
		// SimpleMultLevelHandler.
		for(OnCreateLevelHandlerPlugin p:getPlugins(OnCreateLevelHandlerPlugin.class)){
			LevelHandler l = p.onCreateLevelHandler();
			if(l != null){
				return l;
			}
		}
		return new SimpleMultLevelHandler();
	}
	
	public final void addLevel(LevelInfo li){
		// The level is appended before anyone is notified, so onLevelCountChanged and the handler
		// see it as the last level.
		mLevelInfos.add(li);
		onLevelCountChanged();
		mLevelHandler.addLevelView(this, mLevelInfos, li);
	}
	public LevelInfo getLastLevel(){
		return mLevelInfos.size() > 0 ? mLevelInfos.get(mLevelInfos.size()-1) : null;
	}
	public LevelInfo getLevel(int index){
		return WUtils.getItem(index, mLevelInfos);
	}
	protected int getLevelIndex(BaseUserAdapter adapter){
		// Returns -1 when no level uses the adapter; with no levels at all, -1 equals size-1, so
		// isLastLevel returns true.
		int index=0;
		for(LevelInfo li:mLevelInfos){
			if(li.mAdapter == adapter){
				return index;
			}
			++index;
		}
		return -1;
	}
	protected boolean isLastLevel(BaseUserAdapter adapter){
		int index = getLevelIndex(adapter);
		return index == mLevelInfos.size()-1;
	}
	
	
	public boolean requestAnimateRemoveLastLevel(){
		// While an animation runs, this reports the back press as handled and does nothing.
		// Otherwise it clears the clicked department, so a late reply cannot refill a closed
		// level, and lets the handler remove the level; with no levels it returns false.
		if(mIsAnimating){
			return true;
		}
		if(mLevelInfos.size() > 0){
			mClickDepartId = null;
			return mLevelHandler.removeLastLevel(this);
		}
		return false;
	}
	
	public void removeLastLevel(){
		removeLastLevel(false);
	}
	
	public void removeLastLevel(boolean bPostRemoveView){
		if(mLevelInfos.size() > 0){
			// The level leaves the list at once; with bPostRemoveView its view is removed later
			// through a post on the content view.
			final LevelInfo li = mLevelInfos.remove(mLevelInfos.size()-1);
			if(bPostRemoveView){
				mViewContent.post(new Runnable() {
					@Override
					public void run() {
						removeLevelView(li);
					}
				});
			}else{
				removeLevelView(li);
			}
			fixLastLevelAfterRemove();
		}
	}
	
	public void removeLevelView(LevelInfo li){
		mViewContent.removeView(li.mWrapView);
	}
	
	protected void fixLastLevelAfterRemove(){
		// The new last level stretches to the right edge, hides its shadow, drops its highlighted
		// department and shows users again.
		LevelInfo li = getLastLevel();
		if(li != null){
			WUtils.setViewMarginRight(li.mWrapView, 0);
			if(li.mViewShadow != null){
				li.mViewShadow.setVisibility(View.GONE);
			}
			li.mAdapter.setSelectItem(null);
			onLevelCountChanged();
		}
	}
	
	public void invalidateListViews(){
		// Only the two deepest levels and the search results are repainted.
		LevelInfo li = getLevel(mLevelInfos.size()-1);
		if(li != null){
			li.mListView.invalidateViews();
		}
		li = getLevel(mLevelInfos.size()-2);
		if(li != null){
			li.mListView.invalidateViews();
		}
		if(mSearchPlugin != null){
			mSearchPlugin.invalidateViews();
		}
	}
	
	public FrameLayout.LayoutParams generateMatchLayoutParams(){
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	/**
	 * Shows the chosen items as avatars followed by one placeholder cell: getCount is one more
	 * than the set, and getItem returns null at that last position.
	 */
	public static class ChooseItemAdapter extends SetBaseAdapter<BaseUser>{
		@Override
		public Object getItem(int position) {
			return position==super.getCount() ? null : super.getItem(position);
		}
		@Override
		public int getCount() {
			return super.getCount() + 1;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.adapter_horizontal_choose_item);
			}
			ImageView iv = (ImageView) convertView.findViewById(R.id.ivAvatar);
			if(position == super.getCount()){
				iv.setImageResource(R.drawable.mychat_add_dashed);
				VCardProvider.getInstance().setAvatar(iv, null);
			}else{
				BaseUser user = (BaseUser) getItem(position);
				// Departments show the organization icon, users without an avatar URL go through
				// VCardProvider by id, and all other users load their URL with avatar_user as the
				// default.
				if(user.isDept()){
					VCardProvider.getInstance().setAvatar(iv, null);
					iv.setImageResource(R.drawable.default_contacts_organization);
				}else if(TextUtils.isEmpty(user.avatar)){
					VCardProvider.getInstance().setAvatar(iv, user.getId());
				}else{
					VCardProvider.getInstance().setAvatar(iv, null);
					XApplication.setBitmap(iv, user.avatar,R.drawable.avatar_user);
				}
				
			}
			return convertView;
		}
		
	}
	
	protected void handleInputData(){
		// Pre-selects from the input DataContext. Its object is either a list of BaseUser items,
		// where items of another class are rebuilt as getItemClass() from uid and name while
		// keeping the department flag and parent, or comma-separated ids and names. Items that
		// fail to build are skipped.
		DataContext fr = WUtils.getInputFindResult(this);
		if(fr != null){
			List<BaseUser> chooses = new ArrayList<BaseUser>();
			if(fr.object != null && fr.object instanceof List<?>){
				List<BaseUser> bus = (List<BaseUser>) fr.object;
				for(BaseUser bu:bus){
					if(bu.getClass().equals(getItemClass())){
						chooses.add(bu);
					}else{
						JSONObject jo = new JSONObject();
						try {
							jo.put("uid", bu.getId());
							jo.put("name", bu.getName());
							BaseUser user = (BaseUser) JsonParseUtils.buildObject(getItemClass(), jo);
							user.setIsDept(bu.isDept());
							user.mParent = bu.mParent;
							chooses.add(user);
						}catch(Exception e){
							e.printStackTrace();
						}	
					}
				}
			}else{
				String ids = fr.getId();
				String names = fr.showString;
				if(!TextUtils.isEmpty(ids) 
						&& !TextUtils.isEmpty(names)){
					// Names pair with ids by index, so ids "1,2" and names "A,B" give (1,A) and
					// (2,B). When there are fewer names than ids, the index error is caught and
					// that id is skipped.
					String[] idArray = ids.split(",");
					String[] nameArray = names.split(",");
					if(idArray != null && idArray.length > 0){
						Class<?> itemClass = getItemClass();
						if(itemClass != null){
							for(int i=0;i<idArray.length;++i){
								JSONObject jo = new JSONObject();
								try {
									jo.put("uid", idArray[i]);
									jo.put("name", nameArray[i]);
									BaseUser bu = (BaseUser) JsonParseUtils.buildObject(itemClass, jo);
									chooses.add(bu);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
			
			addAllChoose(chooses);
		}
	}
	
	public void addAllChoose(Collection<? extends BaseUser> items){
		mChoosePlugin.addAllChoose(items);
	}
	
	public abstract Class<?> getItemClass();
	
	protected void handleChooseResult(){
		handleChooseResult(false);
	}
	
	protected void handleChooseResult(boolean useLevelName){
		// Finishes only when at least one item is chosen, unless the intent extra
		// "can_choose_empty" allows an empty result.
		boolean bCanChooseEmpty = getIntent().getBooleanExtra("can_choose_empty", false);
		if(bCanChooseEmpty || mChoosePlugin.getChooseCount() > 0){
			buildResultDatasAndFinish(useLevelName);
		}
	}
	
	protected void handleChooseResultWithHandleNoItem(){
		// When a no-item is chosen, only its name is returned, with an empty id; otherwise the
		// normal result is built.
		if(hasNoItem()){
			BaseUser bu = null;
			for(BaseUser b: mChoosePlugin.getChooseItems()){
				if(isNoItem(b)){
					bu = b;
					break;
				}
			}
			Intent data = new Intent();
			DataContext result = new DataContext("", bu.getName());
			data.putExtra("result", result);
			setResult(RESULT_OK,data);
			finish();
		}else{
			handleChooseResult();
		}
	}
	
	protected void buildResultDatasAndFinish(boolean useLevelName){
		// Copies the incoming extras into the result, then joins ids and names with commas and
		// drops the trailing comma. For example, chosen (1,A) and (2,B) give "1,2" and "A,B", with
		// the list of items in result.object. With nothing chosen the result has an empty id. Both
		// paths finish with RESULT_OK.
		Intent data = new Intent();
		Bundle b = getIntent().getExtras();
		if(b != null){
			data.putExtras(b);
		}

		StringBuffer sbId = new StringBuffer();
		StringBuffer sbName = new StringBuffer();
		if(useLevelName){
			for(BaseUser user:mChoosePlugin.getChooseItems()){
				sbId.append(user.getId()).append(",");
				sbName.append(user.getLevelName()).append(",");
			}
		}else{
			for(BaseUser user:mChoosePlugin.getChooseItems()){
				sbId.append(user.getId()).append(",");
				sbName.append(user.getName()).append(",");
			}
		}
		
		if(sbId.length() > 0){
			String ids = sbId.substring(0, sbId.length()-1);
			String names = sbName.substring(0, sbName.length()-1);
			DataContext result = new DataContext(ids, names);
			result.object = new ArrayList<BaseUser>(mChoosePlugin.getChooseItems());
			data.putExtra("result", result);
			setResult(RESULT_OK,data);
		}else{
			DataContext result = new DataContext("");
			data.putExtra("result", result);
			setResult(RESULT_OK,data);
		}
		finish();
	}
	
	/////////////////////////////////////////////////// Plugins ///////////////////////////////////////////////////
	public static interface LeftWidthPlugin extends ActivityBasePlugin{
		/**
		 * When several plugins are registered the last one's value is used, and 0 means the
		 * default width.
		 */
		public int onInitLeftWidth();
	}
	public static interface OnCreateLevelHandlerPlugin extends ActivityBasePlugin{
		public LevelHandler onCreateLevelHandler();
	}
	public static interface LevelDataEventCodePlugin extends ActivityBasePlugin{
		/**
		 * Only the first registered plugin's code is used by getExcuteEventCode.
		 */
		public String getLevelDataEventCode();
	}
	public static interface LevelAdapterModificationPlugin extends ActivityBasePlugin{
		/**
		 * Each plugin wraps the adapter returned by the previous one, and the last wrapper is what
		 * the level displays.
		 */
		public BaseAdapter onModificationLevelAdapter(LevelInfo li,BaseAdapter adapter);
	}
	public static interface AddLevelOnCreatePlugin extends ActivityBasePlugin{
		/**
		 * One plugin returning false stops onCreate from adding the empty root level.
		 */
		public boolean isAddLevelOnCreate();
	}
	public static interface FilterItemsPlugin<T> extends ActivityBasePlugin{
		/**
		 * Chained in registration order inside updateAdapter, before the adapter is filled.
		 */
		public Collection<T> onFilterItems(Collection<T> items);
	}
	public static interface LevelCountPlugin extends ActivityBasePlugin{
		/**
		 * Called after the show-user flags are updated and before the choose-all label is
		 * refreshed.
		 */
		public void onLevelCountChanged();
	}
	/**
	 * An extra item at the top of the root level (common goods, recently chosen...) whose children
	 * the plugin loads itself; onWrapLevelAdapter may wrap the level of those children (null: kept
	 * as it is).
	 */
	public static interface RootLevelItemPlugin<T extends BaseUser> extends ActivityBasePlugin{
		public T createRootLevelItem(String superiorId);
		
		public CharSequence getRootLevelItemName();
		
		public void requestRootLevelItemChilds(com.garbenor.core.Listener<List<T>> callback);
		
		public BaseAdapter onWrapLevelAdapter(BaseUserAdapter originalAdapter);
	}
	
	
	/**
	 * Runner for the level event: builds request params from the event's HashMap and adds the
	 * department id from parameter 0 under "dept_id" or a key set with setDepartIdHttpKey.
	 */
	public static class SimpleMultiLevelHttpRunner extends SimpleGetListRunner{
		
		public SimpleMultiLevelHttpRunner(String url, Class<?> itemClass) {
			super(url, itemClass);
		}
		
		private String mDepartIdHttpKey = "dept_id";
		public SimpleMultiLevelHttpRunner setDepartIdHttpKey(String key){
			mDepartIdHttpKey = key;
			return this;
		}

		@Override
		public void onEventRun(Event event) throws Exception {
			String deptId = (String) event.getParamAtIndex(0);
			RequestParams param = new RequestParams(event.findParam(HashMap.class));
			param.add(mDepartIdHttpKey, deptId);
			request(param,event);
		}
	}
	
	/**
	 * Runner for search: takes the search text from parameter 0 and adds it under "search" or a
	 * key set with setSearchHttpKey.
	 */
	public static class SimpleSearchHttpRunner extends SimpleGetListRunner{
		
		public SimpleSearchHttpRunner(String url, Class<?> itemClass) {
			super(url, itemClass);
		}
		
		private String mSearchHttpKey = "search";
		
		public SimpleSearchHttpRunner setSearchHttpKey(String key){
			mSearchHttpKey = key;
			return this;
		}
		
		@Override
		public void onEventRun(Event event) throws Exception {
			String searchKey = (String) event.getParamAtIndex(0);
			RequestParams param = buildParams(event);
			param.add(mSearchHttpKey, searchKey);
			request(param,event);
		}
	}
}
