// Stand-in for databinding-adapters' DataBinderMapperImpl (not served): maps no layouts and
// depends on no other mapper.
package androidx.databinding.library.baseAdapters;

import androidx.databinding.DataBinderMapper;

public class DataBinderMapperImpl extends DataBinderMapper {
}
