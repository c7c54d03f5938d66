// Stand-in for androidx.databinding's DataBinderMapper (databinding-runtime is not served).
// Only what the app's DataBinderMapperImpl uses: the list of mappers it defers to.
package androidx.databinding;

import java.util.Collections;
import java.util.List;

public abstract class DataBinderMapper {
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
