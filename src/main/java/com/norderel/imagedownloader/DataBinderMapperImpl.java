/*
 * Data binding mapper with no layouts of its own, as the empty LAYOUT_IDS shows. It lists the base
 * adapters library mapper as its one dependency and leaves the work to it.
 */
package com.norderel.imagedownloader;

import android.util.SparseIntArray;

import androidx.databinding.DataBinderMapper;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    public static final SparseIntArray LAYOUT_IDS = new SparseIntArray(0);
}//end of DataBinderMapperImpl
