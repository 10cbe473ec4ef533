/*
 * Filters the lecture list by four criteria (group, subject, professor and category), each held in
 * a predicate whose "전체" value matches every item. initFilters resets the predicates, stores the
 * LectureFilter and fills mItems with the items that pass all four. The get*Filters methods reuse
 * the same predicates with one criterion opened up, to list the values still reachable for it.
 * validateFilter resets selections that match no item. These calls overwrite the shared predicate
 * values, but mItems changes only through setMainFilter or clear.
 */
package com.galleza.ui.adapters;

import com.galleza.data.LectureFilter;
import com.galleza.data.LectureListItem;
import com.galleza.utils.CollectionFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * path: com.galleza.ui.adapters
 */
public class LectureListFreeAdapter extends LectureListAdapter {

    /**
     * The four predicates are registered once here; later calls only change their values, never
     * the list.
     */
    public LectureListFreeAdapter(List<LectureListItem> allItems) {
        super(allItems);

        predicatesMain.add(predicateGroup);
        predicatesMain.add(predicateSubject);
        predicatesMain.add(predicateProfessor);
        predicatesMain.add(predicateCategory);
    }

    public void initFilters(LectureFilter filter) {
        // Neither this method nor setMainFilter notifies observers, so the RecyclerView sees the
        // new rows only after the caller notifies it.
        clear();
        mFilter = filter;
        setMainFilter();
    }

    /**
     * Null until initFilters runs; setMainFilter skips work while it is null, but the get*Filters
     * methods dereference it.
     */
    private LectureFilter mFilter;
    private final List<CollectionFilter.Predicate<LectureListItem>> predicatesMain = new ArrayList<>(4);
    private final GroupPredicate predicateGroup = new GroupPredicate();
    private final FilterSubjectPredicate predicateSubject = new FilterSubjectPredicate();
    private final FilterProfessorPredicate predicateProfessor = new FilterProfessorPredicate();
    private final CategoryPredicate predicateCategory = new CategoryPredicate();

    /**
     * Null entries are removed before sorting because Collections.sort with natural ordering
     * throws on null. The "전체" entry always goes first, so {"B", null, "A"} becomes ["전체", "A",
     * "B"], and an empty or null set gives just ["전체"].
     */
    private ArrayList<String> getSortedFilters(Set<String> set) {
        ArrayList<String> subjectList;
        if (set != null && set.size() > 0) {
            subjectList = new ArrayList<>(set);
            subjectList.remove(null);
            Collections.sort(subjectList);
        } else {
            subjectList = new ArrayList<>();
        }
        subjectList.add(0, "전체");
        return subjectList;
    }

    public List<String> getGroupFilters() {
        // Group is opened up to "전체", so the collected values are the groups still reachable under
        // the other three selections.
        predicateGroup.setGroup("전체");
        predicateSubject.setSubject(mFilter.getSubject());
        predicateProfessor.setProfessor(mFilter.getProfessor());
        predicateCategory.setLectureType(mFilter.getCategory());

        ArrayList<LectureListItem> origin = getAllMainLectures();

        Set<String> set = new HashSet<>();
        for (LectureListItem item : origin) {
            set.add(item.CrsGroup);
        }

        List<String> groupList = new ArrayList<>();
        groupList.add("전체");
        // Only these six group names are offered, in this fixed order and only when some matching
        // item carries them; any other CrsGroup value is left out.
        sortedAdd(groupList, set, "공무원");
        sortedAdd(groupList, set, "경찰");
        sortedAdd(groupList, set, "부동산");
        sortedAdd(groupList, set, "임용");
        sortedAdd(groupList, set, "외국어");
        sortedAdd(groupList, set, "기타");
        return groupList;
    }

    private void sortedAdd(List<String> list, Set<String> set, String add) {
        if (set.contains(add)) list.add(add);
    }

    public List<String> getSubjectFilters() {
        predicateGroup.setGroup(mFilter.getGroup());
        predicateSubject.setSubject("전체");
        predicateProfessor.setProfessor(mFilter.getProfessor());
        predicateCategory.setLectureType(mFilter.getCategory());

        ArrayList<LectureListItem> origin = getAllMainLectures();

        Set<String> set = new HashSet<>();
        for (LectureListItem item : origin) {
            set.add(item.Subject);
        }
        return getSortedFilters(set);
    }

    public List<String> getProfessorFilters() {
        predicateGroup.setGroup(mFilter.getGroup());
        predicateSubject.setSubject(mFilter.getSubject());
        predicateProfessor.setProfessor("전체");
        predicateCategory.setLectureType(mFilter.getCategory());

        ArrayList<LectureListItem> origin = getAllMainLectures();

        Set<String> set = new HashSet<>();
        for (LectureListItem item : origin) {
            set.add(item.ProfName);
        }
        return getSortedFilters(set);
    }

    public List<String> getCategoryFilters() {
        predicateGroup.setGroup(mFilter.getGroup());
        predicateSubject.setSubject(mFilter.getSubject());
        predicateProfessor.setProfessor(mFilter.getProfessor());
        predicateCategory.setLectureType("전체");

        ArrayList<LectureListItem> origin = getAllMainLectures();

        Set<String> set = new HashSet<>();
        for (LectureListItem item : origin) {
            set.add(item.CrsTypeName);
        }
        return getSortedFilters(set);
    }

    public ArrayList<LectureListItem> getAllMainLectures() {
        // Returns the items of mAllItems that pass all four predicates with their current values.
        return (ArrayList<LectureListItem>) CollectionFilter.filterAND(mAllItems, predicatesMain);
    }

    /**
     * Resets to "전체" each selection that does not appear among the items matching all four
     * selections at once, modifying the passed filter in place and returning it. If no item
     * matches, every set is empty and all four selections are reset. A "전체" selection is never in
     * the sets, so it is rewritten to the same value.
     */
    public LectureFilter validateFilter(LectureFilter origin) {
        predicateGroup.setGroup(origin.getGroup());
        predicateSubject.setSubject(origin.getSubject());
        predicateProfessor.setProfessor(origin.getProfessor());
        predicateCategory.setLectureType(origin.getCategory());

        ArrayList<LectureListItem> originList = getAllMainLectures();

        Set<String> setGroup = new HashSet<>();
        Set<String> setSubject = new HashSet<>();
        Set<String> setProfessor = new HashSet<>();
        Set<String> setCategory = new HashSet<>();
        for (LectureListItem item : originList) {
            setGroup.add(item.CrsGroup);
            setSubject.add(item.Subject);
            setProfessor.add(item.ProfName);
            setCategory.add(item.CrsTypeName);
        }

        if (!setGroup.contains(origin.getGroup())) {
            origin.setGroup("전체");
        }
        if (!setSubject.contains(origin.getSubject())) {
            origin.setSubject("전체");
        }
        if (!setProfessor.contains(origin.getProfessor())) {
            origin.setProfessor("전체");
        }
        if (!setCategory.contains(origin.getCategory())) {
            origin.setCategory("전체");
        }
        return origin;
    }

    public void setMainFilter() {
        // Without a filter from initFilters, mItems is left untouched.
        if (mFilter == null) return;

        mItems.clear();

        predicateGroup.setGroup(mFilter.getGroup());
        predicateSubject.setSubject(mFilter.getSubject());
        predicateProfessor.setProfessor(mFilter.getProfessor());
        predicateCategory.setLectureType(mFilter.getCategory());

        ArrayList<LectureListItem> origin = getAllMainLectures();

        mItems.addAll(origin);
    }

    public void clear() {
        mItems.clear();

        // Setting "전체" switches every predicate to match-all, but mItems stays empty until
        // setMainFilter refills it.
        predicateGroup.setGroup("전체");
        predicateSubject.setSubject("전체");
        predicateProfessor.setProfessor("전체");
        predicateCategory.setLectureType("전체");
    }

    /**
     * All four predicates follow one pattern: isDefault records whether the value is "전체" so that
     * apply accepts every item, and otherwise apply compares the value with one item field, so an
     * item whose field is null never matches. A null passed to a setter throws
     * NullPointerException from equals.
     */
    private class GroupPredicate implements CollectionFilter.Predicate<LectureListItem> {

        private boolean isDefault;
        private String group = "전체";

        public void setGroup(String group) {
            this.group = group;
            isDefault = this.group.equals("전체");
        }

        @Override
        public boolean apply(LectureListItem object) {
            return isDefault || group.equals(object.CrsGroup);
        }
    }

    private class FilterSubjectPredicate implements CollectionFilter.Predicate<LectureListItem> {

        private boolean isDefault;
        private String subject = "전체";

        public void setSubject(String subject) {
            this.subject = subject;
            isDefault = this.subject.equals("전체");
        }

        @Override
        public boolean apply(LectureListItem object) {
            return isDefault || subject.equals(object.Subject);
        }
    }

    private class FilterProfessorPredicate implements CollectionFilter.Predicate<LectureListItem> {

        private boolean isDefault;
        private String professor = "전체";

        void setProfessor(String professor) {
            this.professor = professor;
            isDefault = this.professor.equals("전체");
        }

        @Override
        public boolean apply(LectureListItem object) {
            return isDefault || professor.equals(object.ProfName);
        }
    }

    private class CategoryPredicate implements CollectionFilter.Predicate<LectureListItem> {

        private boolean isDefault;
        private String lectureType = "전체";

        public void setLectureType(String lectureType) {
            this.lectureType = lectureType;
            isDefault = this.lectureType.equals("전체");
        }

        @Override
        public boolean apply(LectureListItem object) {
            return isDefault || lectureType.equals(object.CrsTypeName);
        }
    }
}
