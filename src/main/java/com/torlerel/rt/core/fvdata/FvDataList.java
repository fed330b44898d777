/*
 * Holds an ordered list of child items under one feature and offers lookup, replacement and path
 * search over them. Because children may themselves be lists, it forms the tree that
 * FvDataFrwkStreamer writes and reads. Duplicate features are allowed, so lookups return the first
 * child in insertion order that matches on feature text and, optionally, on class. The string form
 * and equality recurse through the children, and the nested Builder fills a list step by step.
 */
package com.torlerel.rt.core.fvdata;

import com.torlerel.rt.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class FvDataList extends FvDataBase implements Iterable<IFvData>  {
    /**
     * Insertion order is the order used for lookup, streaming and equality.
     */
    private final LinkedList<IFvData> mList = new LinkedList<IFvData>();

    public interface Predicate {
        boolean accept(IFvData item);
    }

    public FvDataList(String feature) {
        super(feature);
    }

    public FvDataList insertItem(IFvData item) {
        if (item != null) {
            mList.add(item);
        }
        return this;
    }
    
    public FvDataList insertItemOnTop(IFvData item) {
        if (item != null) {
            mList.addFirst(item);
        }
        return this;
    }

    /**
     * Returns the item rather than the list, so a caller can add a new sublist and keep filling
     * it.
     */
    public IFvData insertAndReturnItem(IFvData item) {
        if (item != null) {
            mList.add(item);
        }
        return item;
    }

    /**
     * Copies the other list's child references, not the children, so both lists then hold the same
     * objects.
     */
    public FvDataList insertAll(FvDataList itemList) {
        if (itemList != null) {
            mList.addAll(itemList.mList);
        }
        return this;
    }
    
    /**
     * Replaces only the first child whose feature matches, keeping its position; returns false
     * when nothing matched or either argument is null.
     */
    public boolean replaceItem(String feature, IFvData newItem) {
    	if (feature != null && newItem != null) {
    		
	    	ListIterator<IFvData> iterator = mList.listIterator();
	    	
	    	while (iterator.hasNext()) {
	    		IFvData curItem = iterator.next();
	    		if (curItem.getFeature().equals(feature)) {
	    			iterator.set(newItem);
	    			return true;
	    		}
	    	}
    	}
    	return false;
    }
    
    /**
     * Replacement uses the new item's own feature; when no child has that feature the item is
     * appended.
     */
    public FvDataList replaceOrInsertItem(IFvData newItem) {
    	if (newItem != null) {
    		if (!replaceItem(newItem.getFeature(), newItem)) {
    			insertItem(newItem);
    		}
    	}
    	return this;
    }

    /**
     * Matches by identity rather than equals and removes only the first occurrence; an item that
     * is not in the list changes nothing.
     */
    public void removeItem(IFvData item) {
        ListIterator<IFvData> iterator = mList.listIterator();

        while (iterator.hasNext()) {
            IFvData curItem = iterator.next();
            if (curItem == item) {
                try {
                    iterator.remove();
                } catch (Exception e) {
                	System.out.println(e);
                }
                return;
            }
        }
    }

    public IFvData getItem(String feature) {
        return getItem(feature, IFvData.class);
    }

    public IFvData getItemOrThrow(String feature) throws FvDataException {
        IFvData value = getItem(feature, IFvData.class);
        if (value == null) {
            throw new FvDataException(feature + " not found in " + mFeature);
        }
        return value;
    }

    /**
     * Searches direct children only; an earlier child with the feature but of another class is
     * skipped.
     */
    public <T extends IFvData> T getItem(String feature, Class<T> filterClass) {

        Iterator<IFvData> iterator = mList.iterator();

        while (iterator.hasNext()) {
            IFvData curItem = iterator.next();
            if (curItem.getFeature().equals(feature) && (filterClass.isInstance(curItem))) {
                return filterClass.cast(curItem);
            }
        }
        return null;
    }

    public <T extends IFvData> T getItemOrThrow(String feature, Class<T> filterClass) throws FvDataException {
        IFvData value = getItem(feature, filterClass);
        if (value == null) {
            throw new FvDataException(feature + " not found in " + mFeature);
        }
        return (T) value;
    }

    /**
     * A missing item makes item.getValue() throw; the exception is caught, so defaultValue is
     * returned.
     */
    public String getValueAsString(String feature, String defaultValue) {
        IFvData item = getItem(feature);
        try {
            return item.getValue();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Out-of-range indexes return null. The LinkedList walks to each index, so a loop over
     * getItemAt takes quadratic time.
     */
    public IFvData getItemAt(int index) {
        IFvData readItem = null;
        try {
            readItem = mList.get(index);
        } catch (IndexOutOfBoundsException ioobe) {
        }
        return readItem;
    }

    public IFvData findItem(String namePath) {
        return findItem(namePath, IFvData.class);
    }

    public IFvData  findItemOrThrow(String namePath) throws FvDataException {
        IFvData value = findItem(namePath, IFvData.class);
        if (value == null) {
            throw new FvDataException(namePath + " not found in " + mFeature);
        }
        return value;
    }

    /**
     * Splits the path at '/' and walks it one level per token from this list's children, so
     * "a/b/c" means list a, inside it list b, inside it item c.
     */
    public <T extends IFvData> T findItem(String namePath, Class<T> filterClass) {
        List<String> toks = StringUtils.splitAtChar(namePath, '/', 0);

        return findItemImpl(this, toks, filterClass);
    }

    public <T extends IFvData> T findItemOrThrow(String namePath, Class<T> filterClass) throws FvDataException {
        IFvData value = findItem(namePath, filterClass);
        if (value == null) {
            throw new FvDataException(namePath + " not found in " + mFeature);
        }
        return (T) value;
    }

    private <T extends IFvData> T findItemImpl(FvDataList fvList, List<String> namePath, Class<T> filterClass) {

        // An empty token is skipped without descending a level; as the last token it yields null.
        if (namePath.get(0).length() == 0) {
                // Suchstring mit "//" gefunden
                if (namePath.size() > 1) {
                    // mit nächster Ebene fortfahren
                    return findItemImpl(fvList, namePath.subList(1, namePath.size()), filterClass);
                } else {
                    // mit einem "/" beender namePath
                    return null;
                }
        }

        Iterator<IFvData> iterator = fvList.iterator();

        while (iterator.hasNext()) {
            IFvData curItem = iterator.next();

            // Only the last token must match both feature and class; earlier tokens only descend
            // into lists.
            if (namePath.size() == 1) {
                if (curItem.getFeature().equals(namePath.get(0)) && (filterClass.isInstance(curItem))) {
                    return filterClass.cast(curItem);
                }
            } else {
                if ((curItem instanceof FvDataList) && (curItem.getFeature().equals(namePath.get(0)))) {
                    FvDataList thisList = (FvDataList) curItem;
                    // If a list of that name lacks the rest of the path, later siblings with the
                    // same name are tried, so the result is the first match depth-first.
                    IFvData result = findItemImpl(thisList, namePath.subList(1, namePath.size()), filterClass);
                    if (result != null) {
                        return (T) result;
                    }

                }
            }
        }

        return null;
    }

    public String findValueAsString(String namePath, String defaultValue) {
        IFvData item = findItem(namePath);
        try {
            return item.getValue();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Each accepted item is cast to clazz, so a predicate that accepts an item of another class
     * causes ClassCastException.
     */
    public <T extends IFvData> List<T> filter(Class<T> clazz, Predicate predicate) {
        List<T> ret = new ArrayList<>();
        for (IFvData enumDOptionItem : mList) {
            if (predicate.accept(enumDOptionItem)) {
                ret.add(clazz.cast(enumDOptionItem));
            }
        }
        return ret;
    }

    /**
     * Accepts non-null items whose feature matches and, when type is non-null, whose class is an
     * instance of type, which keeps the cast in filter valid.
     */
    private static class FeaturePredicate implements Predicate {
        private final String feature;
        private final Class<? extends IFvData> type;

        public FeaturePredicate(String feature, Class<? extends IFvData> type) {
            this.feature = feature;
            this.type = type;
        }

        @Override
        public boolean accept(IFvData item) {
            if (item != null) {
                if (type == null || type.isInstance(item)) {
                    return item.getFeature().equals(feature);
                }
            }
            return false;
        }
    }

    public List<IFvData> filterFeature(String feature) {
        return filter(IFvData.class, new FeaturePredicate(feature, null));
    }

    public <T extends IFvData> List<T> filterFeatureAndType(String feature, Class<T> type) {
        return filter(type, new FeaturePredicate(feature, type));
    }

    @Override
    public String toString() {
        StringBuffer strBuf = new StringBuffer(TO_STRING_BUFFER_INIT_CAP);
        toStringIntern(strBuf);
        return strBuf.toString();
    }

    /**
     * Appends "L", any attributes, ":feature:[" and the children separated by ';'. Once the buffer
     * is within 50 characters of MAX_TO_STRING_BUFFER_SIZE, later items add only '.' until the
     * maximum is reached. Each child is cast to FvDataBase, so every child must extend it.
     */
    void toStringIntern(StringBuffer strBuf) {
        if (strBuf.length() < MAX_TO_STRING_BUFFER_SIZE - 50) {
            strBuf.append("L");
            if (mAttributes != null) {
                strBuf.append(mAttributes.toString());
            }
            strBuf.append(":" + mFeature + ":[");

            ListIterator<IFvData> iterator = mList.listIterator();

            while (iterator.hasNext()) {
                IFvData curItem = iterator.next();
                ((FvDataBase) curItem).toStringIntern(strBuf);
                if (iterator.hasNext() && strBuf.length() < MAX_TO_STRING_BUFFER_SIZE - 50) {
                    strBuf.append(";");
                }
            }

            if (strBuf.length() < MAX_TO_STRING_BUFFER_SIZE - 50) {
                strBuf.append("]");
            }
        } else if (strBuf.length() < MAX_TO_STRING_BUFFER_SIZE) {
            strBuf.append('.');
        }
    }


    
    @Override
    public Object clone() {
        // Each child is copied through its own clone() rather than shared with this list.
        FvDataList clone = new FvDataList(mFeature);

        for (IFvData curItem : mList) {
            clone.insertItem((IFvData) curItem.clone());
        }

        return clone;
    }

    /**
     * Both iterators run over the internal list, so removing through them changes this list.
     */
    public ListIterator<IFvData> listIterator() {
        return  mList.listIterator();
    }

    public Iterator<IFvData> iterator() {
        return  mList.iterator();
    }

    @Override
    public boolean equals(Object obj) {
        // After the base comparison the lists must hold the same number of children, equal
        // pairwise in order.
        boolean isEqual = super.equals(obj);

        if (isEqual) {
            if (!(obj instanceof FvDataList)) {
                isEqual = false;
            } else {
                FvDataList refList = (FvDataList) obj;

                ListIterator<IFvData> iterator1 = mList.listIterator();
                ListIterator<IFvData> iterator2 = refList.listIterator();

                while (isEqual && (iterator1.hasNext() || iterator2.hasNext())) {

                    // hasNext results that differ mean that one list is longer.
                    if (iterator1.hasNext() != iterator2.hasNext()) {
                        isEqual = false;
                    } else if (!iterator1.next().equals(iterator2.next())) {
                        isEqual = false;
                    } else {
                        isEqual= true;
                    }
                }
            }
        }
        return isEqual;
    }

    public int getNumItems() {
        return mList.size();
    }

    public void clearAll() {
        mList.clear();
    }

    /**
     * toFvList hands out the list being built, not a copy, so items inserted later also appear in
     * a list already returned; newList starts a fresh list and leaves earlier results unchanged.
     */
    public static class Builder {
        private FvDataList mList;

        public Builder(String feature) {
            mList = new FvDataList(feature);
        }

        public Builder insertItem(IFvData item) {
            mList.insertItem(item);
            return this;
        }

        public Builder insertString(String feature, String value) {
            mList.insertItem(new FvDataString(feature, value));
            return this;
        }

        public Builder insertLong(String feature, long value) {
            mList.insertItem(new FvDataLong(feature, value));
            return this;
        }

        public Builder insertFloat(String feature, float value) {
            mList.insertItem(new FvDataFloat(feature, value));
            return this;
        }

        public Builder insertArray(String feature, byte[] value) {
            mList.insertItem(new FvDataArray(feature, value));
            return this;
        }

        public Builder insertList(FvDataList list) {
            mList.insertItem(list);
            return this;
        }

        /**
         * Inserts the other builder's current list instance, so later inserts into that builder
         * also show up here.
         */
        public Builder insertList(Builder list) {
            mList.insertItem(list.toFvList());
            return this;
        }

        public FvDataList toFvList() {
            return mList;
        }

        public void newList(String feature) {
            mList = new FvDataList(feature);
        }
    }
}
