/*
 * Adapter for the horizontal strip of chosen items in the multilevel picker. Each
 * notifyDataSetChanged rebuilds mDisplay, a flat list of typed rows, from getAllItem and the
 * activity's department uid cache. getCount, getItem, getItemViewType and getView read only that
 * list. Rows that share a type share a view kind, and each view builder checks for its own child
 * view before it reuses a convertView. The delete button on a chip calls back into the activity
 * through toggleDept.
 */
package com.garbenor.waiqing.ui.a.multilevel;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.core.XApplication;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity.ChooseItemAdapter;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 选中部门 chip 模式下的{@link ChooseItemAdapter}。
 *
 * <p>本类重写了显示数据，它只:</p>
 * <ol>
 *   <li>从 {@link #getAllItem()} 取出非部门的用户；</li>
 *   <li>用 {@link DeptSelectStateHelper#pickFullyCoveredDepts} 选出"完全包含在选中集合内"的部门；</li>
 *   <li>从用户集合里剔除这些部门聚合的 uid，得到剩余（零散）用户；</li>
 *   <li>展示 = 部门 chip（前置） + 零散人头像 + "+N" 占位（如果零散用户超过 {@value #MAX_AVATAR}）。</li>
 * </ol>
 *
 * <p>多种展示都做成"虚拟行"，由 {@code getCount} / {@code getView} 直接处理。</p>
 */
public class DeptChipChooseItemAdapter extends ChooseItemAdapter {

    /** 区块外头像数量上限，超出后用"+N"占位。*/
    private static final int MAX_AVATAR = 12;

    /**
     * Source of the department uid cache, the level adapters and cached names used to label chips,
     * and the toggleDept callback.
     */
    private final BaseUserMultiLevelActivity mActivity;

    /** 当前展示的虚拟列表；每次 notifyDataSetChanged 都会重建。 */
    private final List<Entry> mDisplay = new ArrayList<>();

    /** 一行展示。type == TYPE_CHIP / TYPE_AVATAR / TYPE_MORE。 */
    private static class Entry {
        /**
         * Only the fields that belong to the row's type are set; the other fields keep their Java
         * defaults.
         */
        int type;
        BaseUser user;     // TYPE_AVATAR
        String deptId;     // TYPE_CHIP
        String deptName;   // TYPE_CHIP
        int deptCount;     // TYPE_CHIP
        int moreCount;     // TYPE_MORE
    }

    /**
     * These values are returned directly as view types, so they must stay in the range 0 to
     * getViewTypeCount() - 1, which is 0 to 2.
     */
    private static final int TYPE_AVATAR = 0;
    private static final int TYPE_CHIP = 1;
    private static final int TYPE_MORE = 2;

    public DeptChipChooseItemAdapter(BaseUserMultiLevelActivity activity) {
        mActivity = activity;
    }

    @Override
    public void notifyDataSetChanged() {
        // The rebuild must run before super so that any observer calling getCount or getView
        // during the notification sees the new rows.
        rebuildDisplay();
        super.notifyDataSetChanged();
    }

    private void rebuildDisplay() {
        mDisplay.clear();

        // 1. 取出所有已选项中的用户（排除部门）。
        List<BaseUser> userList = new ArrayList<>();
        for (BaseUser u : getAllItem()) {
            // Null entries and department entries are skipped. A selected department shows up here
            // only through the users it covers.
            if (u == null) continue;
            if (u.isDept()) continue;
            userList.add(u);
        }

        // 2. 用 DeptSelectStateHelper 选出完整覆盖的部门 chip。
        Map<String, Set<String>> deptUidMap = new HashMap<>();
        Set<String> selectedUids = new HashSet<>();
        for (BaseUser u : userList) {
            selectedUids.add(u.getId());
        }
        // If the cache is null, or every value in it is null, deptUidMap stays empty, no chips are
        // made and every user is shown as an avatar.
        HashMap<String, DeptRecursiveUids> cache = mActivity.getDeptUidsCache();
        if (cache != null) {
            for (Map.Entry<String, DeptRecursiveUids> e : cache.entrySet()) {
                if (e.getValue() != null) {
                    deptUidMap.put(e.getKey(), e.getValue().uids);
                }
            }
        }
        // Example: the cache {A: {u1, u2}, B: {u1}} with users {u1, u2, u3} gives the chips [A],
        // because B is a proper subset of A. The aggregated set is then {u1, u2}, which leaves u3
        // as the only scattered user.
        List<String> chipDeptIds = DeptSelectStateHelper.pickFullyCoveredDepts(deptUidMap, selectedUids);

        // 3. 已被 chip 覆盖的 uid 集（用于从"零散用户"中剔除）。
        Set<String> aggregated = DeptSelectStateHelper.collectAggregatedUids(deptUidMap, chipDeptIds);

        // 4. 先放 chip（前置）。
        for (String deptId : chipDeptIds) {
            Entry entry = new Entry();
            entry.type = TYPE_CHIP;
            entry.deptId = deptId;
            entry.deptName = resolveDeptName(deptId);
            // The displayed count comes from the cached DeptRecursiveUids.count, which can differ
            // from the size of its uid set. It is 0 only if the cache has no entry for the id.
            DeptRecursiveUids uids = cache != null ? cache.get(deptId) : null;
            entry.deptCount = uids != null ? uids.count : 0;
            mDisplay.add(entry);
        }

        // 5. 剩余零散用户——若 ≤ MAX_AVATAR 全显示，否则前 MAX_AVATAR 个 + "+N"。
        List<BaseUser> scatter = new ArrayList<>();
        for (BaseUser u : userList) {
            if (!aggregated.contains(u.getId())) {
                scatter.add(u);
            }
        }
        // Example: 15 scattered users give 12 avatar rows followed by one "+3" row, while exactly
        // 12 give 12 avatar rows and no "+N" row.
        if (scatter.size() <= MAX_AVATAR) {
            for (BaseUser u : scatter) {
                Entry entry = new Entry();
                entry.type = TYPE_AVATAR;
                entry.user = u;
                mDisplay.add(entry);
            }
        } else {
            for (int i = 0; i < MAX_AVATAR; i++) {
                Entry entry = new Entry();
                entry.type = TYPE_AVATAR;
                entry.user = scatter.get(i);
                mDisplay.add(entry);
            }
            Entry more = new Entry();
            more.type = TYPE_MORE;
            more.moreCount = scatter.size() - MAX_AVATAR;
            mDisplay.add(more);
        }
    }

    /**
     * Looks the name up in each level's adapter in order, takes the first non-empty name, then
     * tries the activity's name cache. If both fail, it returns "" and the chip text starts with "
     * · ".
     */
    private String resolveDeptName(String deptId) {
        for (BaseUserMultiLevelActivity.LevelInfo li : mActivity.getLevelInfos()) {
            BaseUser dept = li.mAdapter.findDepart(deptId);
            if (dept != null && !TextUtils.isEmpty(dept.getName())) {
                return dept.getName();
            }
        }
        String cached = mActivity.getCachedDeptName(deptId);
        if (!TextUtils.isEmpty(cached)) {
            return cached;
        }
        return "";
    }

    @Override
    public int getCount() {
        return mDisplay.size();
    }

    /**
     * 只返回 TYPE_AVATAR 行的 user 对象；chip 行和 "+N" 行返回 null。
     */
    @Override
    public Object getItem(int position) {
        // An out-of-range position returns null instead of throwing.
        if (position < 0 || position >= mDisplay.size()) return null;
        Entry e = mDisplay.get(position);
        return e.type == TYPE_AVATAR ? e.user : null;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // An out-of-range position falls back to the avatar type instead of throwing.
        if (position < 0 || position >= mDisplay.size()) return TYPE_AVATAR;
        return mDisplay.get(position).type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This has no bounds check, so the position must be within getCount.
        Entry entry = mDisplay.get(position);
        if (entry.type == TYPE_CHIP) return getChipView(entry, convertView, parent);
        if (entry.type == TYPE_MORE) return getMoreView(entry, convertView, parent);
        return getAvatarView(entry, convertView, parent);
    }

    private View getAvatarView(Entry entry, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it has the avatar layout's ivAvatar child; otherwise
        // the avatar layout is inflated.
        if (convertView == null || convertView.findViewById(R.id.ivAvatar) == null) {
            convertView = SystemUtils.inflate(parent.getContext(), R.layout.adapter_horizontal_choose_item);
        }
        ImageView ivAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
        ImageView ivDelete = (ImageView) convertView.findViewById(R.id.iv);
        BaseUser user = entry.user;
        ivAvatar.setVisibility(View.VISIBLE);
        // Avatar rows in this strip never show the delete icon.
        ivDelete.setVisibility(View.GONE);
        // If the user has no avatar URL, VCardProvider loads the image by user id. Otherwise
        // VCardProvider is called with null, and XApplication.setBitmap loads the URL with
        // avatar_user as the placeholder.
        if (TextUtils.isEmpty(user.avatar)) {
            VCardProvider.getInstance().setAvatar(ivAvatar, user.getId());
        } else {
            VCardProvider.getInstance().setAvatar(ivAvatar, null);
            XApplication.setBitmap(ivAvatar, user.avatar, R.drawable.avatar_user);
        }
        return convertView;
    }

    private View getChipView(Entry entry, View convertView, ViewGroup parent) {
        if (convertView == null || convertView.findViewById(R.id.tvChipName) == null) {
            convertView = SystemUtils.inflate(parent.getContext(), R.layout.adapter_horizontal_choose_dept_chip);
        }
        TextView tvName = (TextView) convertView.findViewById(R.id.tvChipName);
        View ivDelete = convertView.findViewById(R.id.ivChipDelete);
        // The text has the form "<deptName> · <dept_chip_all_members formatted with deptCount>".
        String allMember = convertView.getContext().getString(R.string.dept_chip_all_members, entry.deptCount);
        tvName.setText(entry.deptName + " · " + allMember);
        final String deptId = entry.deptId;
        // The listener is set again on every bind, so a recycled chip view toggles the department
        // of the row it now shows.
        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.toggleDept(deptId);
            }
        });
        return convertView;
    }

    /** "+N" 占位：用 FrameLayout 居中显示数字，灰底。 */
    private View getMoreView(Entry entry, View convertView, ViewGroup parent) {
        FrameLayout container;
        TextView tvMore;
        // A view is reused only if it was built by this method, which stores its TextView as the
        // container's tag. Otherwise a 30 dp square is built with 12 sp white text on a grey
        // background.
        if (convertView instanceof FrameLayout && convertView.getTag() instanceof TextView) {
            container = (FrameLayout) convertView;
            tvMore = (TextView) convertView.getTag();
        } else {
            container = new FrameLayout(parent.getContext());
            int sz = WUtils.dipToPixel(30);
            container.setLayoutParams(new ViewGroup.LayoutParams(sz, sz));
            tvMore = new TextView(parent.getContext());
            tvMore.setGravity(android.view.Gravity.CENTER);
            tvMore.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 12);
            tvMore.setTextColor(0xFFFFFFFF);
            tvMore.setBackgroundColor(0xFF999999);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sz, sz);
            container.addView(tvMore, lp);
            container.setTag(tvMore);
        }
        tvMore.setText("+" + entry.moreCount);
        return container;
    }
}
