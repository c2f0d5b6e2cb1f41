/*
 * Set arithmetic over department uid sets and the selected uids. computeDeptState classifies one
 * department by the size of its intersection with the selection. pickFullyCoveredDepts chooses
 * which departments collapse into chips. collectAggregatedUids unions the uids of those chosen
 * departments, and DeptChipChooseItemAdapter calls it with the same map it passed to
 * pickFullyCoveredDepts.
 */
package com.garbenor.waiqing.ui.a.multilevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 选人器部门多级选择场景的纯状态算法工具。
 *
 * <p>基于"部门集合 ⊆ 已选人集合"做判断，部门勾选状态用 {@link DeptState} 表示。</p>
 *
 * <p>本类完全无副作用、不依赖任何 Android API。</p>
 */
public final class DeptSelectStateHelper {

    private DeptSelectStateHelper() {}

    /**
     * 部门的选择状态。
     *
     * @see #UNSELECTED  部门用户与已选集合没有交集
     * @see #HALF       部门用户与已选集合有交集，但交集个数小于部门用户总数
     * @see #ALL        交集个数达到部门用户总数
     * @see #EMPTY      部门用户总数不大于 0 或部门用户集合为空
     */
    public enum DeptState {
        UNSELECTED,
        HALF,
        ALL,
        EMPTY
    }

    /**
     * 根据"部门用户集合"与"已选用户集合"计算部门当前的状态。
     *
     * @param deptUidsSet   部门展开得到的用户 id 集合
     * @param totalCount    部门用户总数
     * @param selectSet     当前已选用户 id 集合
     * @return 部门状态
     */
    public static DeptState computeDeptState(Set<String> deptUidsSet,
                                             int totalCount,
                                             Set<String> selectSet) {
        // The state is judged against totalCount rather than the size of the set. Example: uids
        // {a, b}, totalCount 3 and selection {a, b} give an intersection of 2, which is below 3,
        // so the result is HALF.
        if (totalCount <= 0 || deptUidsSet == null || deptUidsSet.isEmpty()) {
            return DeptState.EMPTY;
        }
        int intersect = computeMatchCount(deptUidsSet, selectSet);
        if (intersect <= 0) {
            return DeptState.UNSELECTED;
        }
        if (intersect >= totalCount) {
            return DeptState.ALL;
        }
        return DeptState.HALF;
    }

    /**
     * 计算两集合交集（{@code deptUidsSet ∩ selectSet}）的大小。
     */
    public static int computeMatchCount(Set<String> deptUidsSet, Set<String> selectSet) {
        if (deptUidsSet == null || deptUidsSet.isEmpty()
                || selectSet == null || selectSet.isEmpty()) {
            return 0;
        }
        // Iterates the smaller set and probes the larger one. When the sizes are equal,
        // deptUidsSet is the one iterated.
        Set<String> smaller = deptUidsSet.size() <= selectSet.size() ? deptUidsSet : selectSet;
        Set<String> larger = smaller == deptUidsSet ? selectSet : deptUidsSet;
        int n = 0;
        for (String uid : smaller) {
            if (larger.contains(uid)) {
                n++;
            }
        }
        return n;
    }

    /**
     * 从一批部门中找出"部门用户全集 完全包含在已选集合内"的部门，并按成员数降序去掉被更大部门包含的部门。
     *
     * <p>父子去重规则：若集合 A 真包含于已选出的集合 B 内（A ⊊ B），则丢弃 A；相同集合都保留。</p>
     *
     * @param deptUidsMap 部门 id -> 部门展开 uid 集合
     * @param selectSet   已选用户 id 集合
     * @return 应聚合为 chip 的部门 id 列表（按成员数降序）
     */
    public static List<String> pickFullyCoveredDepts(Map<String, Set<String>> deptUidsMap,
                                                     Set<String> selectSet) {
        List<String> result = new ArrayList<>();
        if (deptUidsMap == null || deptUidsMap.isEmpty()
                || selectSet == null || selectSet.isEmpty()) {
            return result;
        }
        // 1. 找出每个"完整覆盖"的部门
        List<String> covered = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : deptUidsMap.entrySet()) {
            Set<String> uids = e.getValue();
            // A department with a null or empty uid set never becomes a chip.
            if (uids == null || uids.isEmpty()) continue;
            if (selectSet.containsAll(uids)) {
                covered.add(e.getKey());
            }
        }
        if (covered.isEmpty()) {
            return result;
        }
        // 2. 按成员数降序，再依次做"父子包含"去重
        covered.sort((a, b) -> {
            int sa = sizeOf(deptUidsMap.get(a));
            int sb = sizeOf(deptUidsMap.get(b));
            return sb - sa;
        });
        List<Set<String>> picked = new ArrayList<>();
        for (String id : covered) {
            Set<String> cur = deptUidsMap.get(id);
            boolean skip = false;
            for (Set<String> p : picked) {
                // cur is never null here, because only non-empty sets reach covered. The strict
                // size check keeps identical sets, so two departments that both have {u1, u2} both
                // become chips. With A = {u1, u2, u3} picked first, C = {u2} is dropped.
                if (cur.size() < p.size() && p.containsAll(cur)) {
                    // cur ⊊ p：跳过 cur（被更大部门覆盖）
                    skip = true;
                    break;
                }
            }
            if (!skip) {
                picked.add(cur);
                result.add(id);
            }
        }
        return result;
    }

    /**
     * 把给定部门的 uid 集合汇集成一个并集。
     */
    public static Set<String> collectAggregatedUids(Map<String, Set<String>> deptUidsMap,
                                                    Collection<String> chipDeptIds) {
        // Null inputs give an empty set, and ids that are missing from the map are ignored. Uids
        // shared between departments appear only once in the result.
        Set<String> result = new HashSet<>();
        if (deptUidsMap == null || chipDeptIds == null) return result;
        for (String id : chipDeptIds) {
            Set<String> cur = deptUidsMap.get(id);
            if (cur != null) result.addAll(cur);
        }
        return result;
    }

    private static int sizeOf(Set<String> s) {
        return s == null ? 0 : s.size();
    }
}
