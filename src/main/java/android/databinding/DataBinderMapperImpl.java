package android.databinding;

/**
 * The mapper DataBindingUtil creates: joins the app's own layout-to-binding mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new unnamed.DataBinderMapperImpl());
    }
}
