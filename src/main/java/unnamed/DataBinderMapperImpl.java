/*
 * Maps Android data-binding layout ids and root-view tags to binding classes. The one-view
 * getDataBinder switches on the layout id, requires the root view's tag to equal one of that
 * layout's tag strings exactly, and builds the matching binding. A missing tag or a wrong tag
 * throws, and an unlisted id gives null. The View[] getDataBinder handles two layouts whose
 * bindings take several roots, and it does not check tags. getLayoutId runs the other way, from a
 * tag string to its layout id, with 0 for a null or unknown tag, and convertBrIdToString names no
 * ids.
 */
package unnamed;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;

import com.supapass.android.player.creativetrade.R;

public final class DataBinderMapperImpl extends DataBinderMapper {
  public DataBinderMapperImpl() {}

  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent component, View view,
      int layoutId) {
    // An id with no case here skips every tag check and reaches the final return of null, so an
    // unknown layout gives null rather than an exception.
    switch(layoutId) {
      // bundle_detail accepts only the tag "layout/bundle_detail_0" and builds a
      // BundleDetailBinding; a view tagged "layout/comment_0" throws IllegalArgumentException
      // here, because the tag must fit the id passed in, not just any tag this class knows.
      case R.layout.bundle_detail: {
        final Object tag = view.getTag();
        // The null check comes before the tag comparison because a String literal's equals(null)
        // is false, so a missing tag would otherwise end up as IllegalArgumentException with
        // "Received: null" instead of this RuntimeException.
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        // The inner switch repeats the outer case's id, so it always matches; once the tag is
        // non-null the block ends in either a return or a throw.
        switch(layoutId) {
          case  R.layout.bundle_detail: {
            // equals on the String literal accepts only a String tag with exactly this text; a tag
            // of another type, such as an Integer, compares false and falls through to the throw.
            if ("layout/bundle_detail_0".equals(tag)) {
              return new BundleDetailBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for bundle_detail is invalid. Received: " + tag);
          }
        }
        break;
      }
      // categories_list accepts only "layout/categories_list_0" and gives a CategoriesListBinding;
      // the trailing "_0" is part of the match, so "layout/categories_list" alone throws.
      case R.layout.categories_list: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        switch(layoutId) {
          case  R.layout.categories_list: {
            if ("layout/categories_list_0".equals(tag)) {
              return new CategoriesListBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for categories_list is invalid. Received: " + tag);
          }
        }
        break;
      }
      // categories_list_item_horizontal builds a BundleItemBinding, whose name differs from the
      // layout's name; the tag must still be "layout/categories_list_item_horizontal_0".
      case R.layout.categories_list_item_horizontal: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        switch(layoutId) {
          case  R.layout.categories_list_item_horizontal: {
            if ("layout/categories_list_item_horizontal_0".equals(tag)) {
              return new BundleItemBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for categories_list_item_horizontal is invalid. Received: " + tag);
          }
        }
        break;
      }
      // categories_list_item_vertical with tag "layout/categories_list_item_vertical_0" gives a
      // CategoriesListItemVerticalBinding; a root tagged with the horizontal item's tag throws on
      // this id.
      case R.layout.categories_list_item_vertical: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        switch(layoutId) {
          case  R.layout.categories_list_item_vertical: {
            if ("layout/categories_list_item_vertical_0".equals(tag)) {
              return new CategoriesListItemVerticalBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for categories_list_item_vertical is invalid. Received: " + tag);
          }
        }
        break;
      }
      // categories_list_row takes the tag "layout/categories_list_row_0" and yields a
      // CategoriesListRowBinding; on a mismatch the message names categories_list_row and echoes
      // the tag received.
      case R.layout.categories_list_row: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        switch(layoutId) {
          case  R.layout.categories_list_row: {
            if ("layout/categories_list_row_0".equals(tag)) {
              return new CategoriesListRowBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for categories_list_row is invalid. Received: " + tag);
          }
        }
        break;
      }
      // The comment layout maps to CommentItemBinding. Its tag "layout/comment_0" differs from
      // "layout/comment_entry_0", and the exact equals check keeps the two apart, so neither id
      // builds the other's binding.
      case R.layout.comment: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        switch(layoutId) {
          case  R.layout.comment: {
            if ("layout/comment_0".equals(tag)) {
              return new CommentItemBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for comment is invalid. Received: " + tag);
          }
        }
        break;
      }
      // comment_entry is one of only two ids that the View[] getDataBinder also handles; here a
      // single root tagged "layout/comment_entry_0" is accepted.
      case R.layout.comment_entry: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        switch(layoutId) {
          case  R.layout.comment_entry: {
            if ("layout/comment_entry_0".equals(tag)) {
              // This binding's constructor takes an array of roots, so the single view is wrapped
              // in a one-element array. The View[] getDataBinder passes several roots to the same
              // constructor.
              return new CommentEntryBinding(component, new View[]{view});
            }
            throw new IllegalArgumentException("The tag for comment_entry is invalid. Received: " + tag);
          }
        }
        break;
      }
      // fragment_browse_list_grid yields a BrowseListGridBinding for the tag
      // "layout/fragment_browse_list_grid_0"; any other tag throws.
      case R.layout.fragment_browse_list_grid: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        switch(layoutId) {
          case  R.layout.fragment_browse_list_grid: {
            if ("layout/fragment_browse_list_grid_0".equals(tag)) {
              return new BrowseListGridBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for fragment_browse_list_grid is invalid. Received: " + tag);
          }
        }
        break;
      }
      // fragment_channel builds a BrowseTabsBinding; the names do not match, so trace a layout's
      // binding by its layout id here rather than by the class name.
      case R.layout.fragment_channel: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        switch(layoutId) {
          case  R.layout.fragment_channel: {
            if ("layout/fragment_channel_0".equals(tag)) {
              return new BrowseTabsBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for fragment_channel is invalid. Received: " + tag);
          }
        }
        break;
      }
      // fragment_comment_entry maps to PostCommentBinding, not to CommentEntryBinding; only the
      // comment_entry id builds the latter.
      case R.layout.fragment_comment_entry: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        switch(layoutId) {
          case  R.layout.fragment_comment_entry: {
            if ("layout/fragment_comment_entry_0".equals(tag)) {
              return new PostCommentBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for fragment_comment_entry is invalid. Received: " + tag);
          }
        }
        break;
      }
      // fragment_feed with the tag "layout/fragment_feed_0" gives a FeedFragmentBinding; other
      // tags throw.
      case R.layout.fragment_feed: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        switch(layoutId) {
          case  R.layout.fragment_feed: {
            if ("layout/fragment_feed_0".equals(tag)) {
              return new FeedFragmentBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for fragment_feed is invalid. Received: " + tag);
          }
        }
        break;
      }
      // fragment_feed_item_detail is the only id here with two accepted tags:
      // "layout/fragment_feed_item_detail_0" gives PostDetailPortraitBinding and
      // "layout-land/fragment_feed_item_detail_0" gives PostDetailLandscapeBinding, so the root's
      // tag alone picks the binding class.
      case R.layout.fragment_feed_item_detail: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        switch(layoutId) {
          case  R.layout.fragment_feed_item_detail: {
            if ("layout/fragment_feed_item_detail_0".equals(tag)) {
              return new PostDetailPortraitBinding(component, view);
            }
            // Checked after the portrait tag; the two strings differ, so their order does not
            // change the result, but any further variant needs its own check before the throw.
            if ("layout-land/fragment_feed_item_detail_0".equals(tag)) {
              return new PostDetailLandscapeBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for fragment_feed_item_detail is invalid. Received: " + tag);
          }
        }
        break;
      }
      // fragment_info accepts "layout/fragment_info_0" and returns an InfoFragmentBinding.
      case R.layout.fragment_info: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        switch(layoutId) {
          case  R.layout.fragment_info: {
            if ("layout/fragment_info_0".equals(tag)) {
              return new InfoFragmentBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for fragment_info is invalid. Received: " + tag);
          }
        }
        break;
      }
      // fragment_list_of_pages gives a ListOfPagesFragmentBinding when its root is tagged
      // "layout/fragment_list_of_pages_0".
      case R.layout.fragment_list_of_pages: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        switch(layoutId) {
          case  R.layout.fragment_list_of_pages: {
            if ("layout/fragment_list_of_pages_0".equals(tag)) {
              return new ListOfPagesFragmentBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for fragment_list_of_pages is invalid. Received: " + tag);
          }
        }
        break;
      }
      // fragment_login_signup builds a ViewModelBinding, while activity_login_signup further down
      // builds a LoginSignupSyncActivityBinding; the two login tags are not interchangeable.
      case R.layout.fragment_login_signup: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        switch(layoutId) {
          case  R.layout.fragment_login_signup: {
            if ("layout/fragment_login_signup_0".equals(tag)) {
              return new ViewModelBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for fragment_login_signup is invalid. Received: " + tag);
          }
        }
        break;
      }
      // include_post_bottom maps to FeedItemBinding through the tag
      // "layout/include_post_bottom_0".
      case R.layout.include_post_bottom: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        switch(layoutId) {
          case  R.layout.include_post_bottom: {
            if ("layout/include_post_bottom_0".equals(tag)) {
              return new FeedItemBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for include_post_bottom is invalid. Received: " + tag);
          }
        }
        break;
      }
      // include_post_top, like comment_entry, hands its lone root to FeedItemVideoBinding as a
      // one-element array; the View[] getDataBinder passes several roots for this same id.
      case R.layout.include_post_top: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        switch(layoutId) {
          case  R.layout.include_post_top: {
            if ("layout/include_post_top_0".equals(tag)) {
              return new FeedItemVideoBinding(component, new View[]{view});
            }
            throw new IllegalArgumentException("The tag for include_post_top is invalid. Received: " + tag);
          }
        }
        break;
      }
      // include_video_error with the tag "layout/include_video_error_0" gives an
      // IncludeVideoErrorBinding.
      case R.layout.include_video_error: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        switch(layoutId) {
          case  R.layout.include_video_error: {
            if ("layout/include_video_error_0".equals(tag)) {
              return new IncludeVideoErrorBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for include_video_error is invalid. Received: " + tag);
          }
        }
        break;
      }
      // item_bundle gives an ItemBundleBinding; the tag "layout/item_bundle_payment_plan_0" shares
      // its prefix but fails the exact equals here and throws.
      case R.layout.item_bundle: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        switch(layoutId) {
          case  R.layout.item_bundle: {
            if ("layout/item_bundle_0".equals(tag)) {
              return new ItemBundleBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for item_bundle is invalid. Received: " + tag);
          }
        }
        break;
      }
      // item_bundle_payment_plan maps to PlanOptionBinding for the tag
      // "layout/item_bundle_payment_plan_0".
      case R.layout.item_bundle_payment_plan: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        switch(layoutId) {
          case  R.layout.item_bundle_payment_plan: {
            if ("layout/item_bundle_payment_plan_0".equals(tag)) {
              return new PlanOptionBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for item_bundle_payment_plan is invalid. Received: " + tag);
          }
        }
        break;
      }
      // item_page builds a CategoryItemBinding, whose name differs from the layout's name; the tag
      // must be "layout/item_page_0".
      case R.layout.item_page: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        switch(layoutId) {
          case  R.layout.item_page: {
            if ("layout/item_page_0".equals(tag)) {
              return new CategoryItemBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for item_page is invalid. Received: " + tag);
          }
        }
        break;
      }
      // item_social_post with the tag "layout/item_social_post_0" gives a SocialPostBinding.
      case R.layout.item_social_post: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        switch(layoutId) {
          case  R.layout.item_social_post: {
            if ("layout/item_social_post_0".equals(tag)) {
              return new SocialPostBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for item_social_post is invalid. Received: " + tag);
          }
        }
        break;
      }
      // item_vip_post gives an ItemVipPostBinding; a root tagged "layout/item_social_post_0"
      // throws on this id.
      case R.layout.item_vip_post: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        switch(layoutId) {
          case  R.layout.item_vip_post: {
            if ("layout/item_vip_post_0".equals(tag)) {
              return new ItemVipPostBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for item_vip_post is invalid. Received: " + tag);
          }
        }
        break;
      }
      // search_item_album maps to AlbumItemBinding, a name without the search_item prefix, for the
      // tag "layout/search_item_album_0".
      case R.layout.search_item_album: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        switch(layoutId) {
          case  R.layout.search_item_album: {
            if ("layout/search_item_album_0".equals(tag)) {
              return new AlbumItemBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for search_item_album is invalid. Received: " + tag);
          }
        }
        break;
      }
      // search_item_header with the tag "layout/search_item_header_0" returns a
      // SearchItemHeaderBinding.
      case R.layout.search_item_header: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        switch(layoutId) {
          case  R.layout.search_item_header: {
            if ("layout/search_item_header_0".equals(tag)) {
              return new SearchItemHeaderBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for search_item_header is invalid. Received: " + tag);
          }
        }
        break;
      }
      // search_item_track gives a SearchItemTrackBinding for "layout/search_item_track_0".
      case R.layout.search_item_track: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        switch(layoutId) {
          case  R.layout.search_item_track: {
            if ("layout/search_item_track_0".equals(tag)) {
              return new SearchItemTrackBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for search_item_track is invalid. Received: " + tag);
          }
        }
        break;
      }
      // search_item_video gives a SearchItemVideoBinding for "layout/search_item_video_0".
      case R.layout.search_item_video: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        switch(layoutId) {
          case  R.layout.search_item_video: {
            if ("layout/search_item_video_0".equals(tag)) {
              return new SearchItemVideoBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for search_item_video is invalid. Received: " + tag);
          }
        }
        break;
      }
      // activity_login_signup builds a LoginSignupSyncActivityBinding for the tag
      // "layout/activity_login_signup_0".
      case R.layout.activity_login_signup: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        switch(layoutId) {
          case  R.layout.activity_login_signup: {
            if ("layout/activity_login_signup_0".equals(tag)) {
              return new LoginSignupSyncActivityBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for activity_login_signup is invalid. Received: " + tag);
          }
        }
        break;
      }
      // activity_subscribe maps to InAppProductsActivityBinding; the tag must be
      // "layout/activity_subscribe_0".
      case R.layout.activity_subscribe: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        switch(layoutId) {
          case  R.layout.activity_subscribe: {
            if ("layout/activity_subscribe_0".equals(tag)) {
              return new InAppProductsActivityBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for activity_subscribe is invalid. Received: " + tag);
          }
        }
        break;
      }
      // fragment_tab_bundles with the tag "layout/fragment_tab_bundles_0" gives a
      // FragmentTabBundlesBinding.
      case R.layout.fragment_tab_bundles: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        switch(layoutId) {
          case  R.layout.fragment_tab_bundles: {
            if ("layout/fragment_tab_bundles_0".equals(tag)) {
              return new FragmentTabBundlesBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for fragment_tab_bundles is invalid. Received: " + tag);
          }
        }
        break;
      }
      // iap_progress_dialog_fragment builds a SyncProgressBinding for the tag
      // "layout/iap_progress_dialog_fragment_0".
      case R.layout.iap_progress_dialog_fragment: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        switch(layoutId) {
          case  R.layout.iap_progress_dialog_fragment: {
            if ("layout/iap_progress_dialog_fragment_0".equals(tag)) {
              return new SyncProgressBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for iap_progress_dialog_fragment is invalid. Received: " + tag);
          }
        }
        break;
      }
      // video_collection_header gives a VideoCollectionHeaderBinding for the tag
      // "layout/video_collection_header_0"; it is the last id this method handles.
      case R.layout.video_collection_header: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        switch(layoutId) {
          case  R.layout.video_collection_header: {
            if ("layout/video_collection_header_0".equals(tag)) {
              return new VideoCollectionHeaderBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for video_collection_header is invalid. Received: " + tag);
          }
        }
        break;
      }
    }
    // Reached only for ids without a case above, since every listed case returns or throws first;
    // a caller passing an unknown id has to handle null.
    return null;
  }

  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent component, View[] views,
      int layoutId) {
    // Only comment_entry and include_post_top are handled, and no root tag is read, so the views
    // array goes to the binding constructor as given; passing R.layout.bundle_detail with an
    // array, for example, returns null rather than a BundleDetailBinding.
    switch(layoutId) {
      case R.layout.comment_entry: {
        return new CommentEntryBinding(component, views);
      }
      case R.layout.include_post_top: {
        return new FeedItemVideoBinding(component, views);
      }
    }
    // Any other layout id gives null, including ids that the one-view getDataBinder handles.
    return null;
  }

  @Override
  public final int getLayoutId(String tag) {
    // A null tag returns 0 before the switch, because switching on a null String throws
    // NullPointerException.
    if(tag == null) {
      return 0;
    }
    // The string switch compares whole tags, so "layout/comment_0" gives R.layout.comment and
    // "layout/comment_entry_0" gives R.layout.comment_entry, while a tag in a different case or
    // without the "_0" falls out to 0. The cases are in no particular order, so scan the whole
    // list before adding one.
    switch(tag) {
      case  "layout/include_video_error_0": {
        return R.layout.include_video_error;
      }
      case  "layout/bundle_detail_0": {
        return R.layout.bundle_detail;
      }
      case  "layout/comment_entry_0": {
        return R.layout.comment_entry;
      }
      case  "layout/item_bundle_0": {
        return R.layout.item_bundle;
      }
      case  "layout/search_item_video_0": {
        return R.layout.search_item_video;
      }
      case  "layout/categories_list_item_horizontal_0": {
        return R.layout.categories_list_item_horizontal;
      }
      case  "layout/item_page_0": {
        return R.layout.item_page;
      }
      case  "layout/include_post_top_0": {
        return R.layout.include_post_top;
      }
      case  "layout/fragment_feed_0": {
        return R.layout.fragment_feed;
      }
      case  "layout/fragment_info_0": {
        return R.layout.fragment_info;
      }
      case  "layout/search_item_header_0": {
        return R.layout.search_item_header;
      }
      case  "layout/fragment_tab_bundles_0": {
        return R.layout.fragment_tab_bundles;
      }
      case  "layout/fragment_browse_list_grid_0": {
        return R.layout.fragment_browse_list_grid;
      }
      case  "layout/comment_0": {
        return R.layout.comment;
      }
      case  "layout/fragment_comment_entry_0": {
        return R.layout.fragment_comment_entry;
      }
      case  "layout/item_bundle_payment_plan_0": {
        return R.layout.item_bundle_payment_plan;
      }
      case  "layout/iap_progress_dialog_fragment_0": {
        return R.layout.iap_progress_dialog_fragment;
      }
      case  "layout/video_collection_header_0": {
        return R.layout.video_collection_header;
      }
      case  "layout/fragment_channel_0": {
        return R.layout.fragment_channel;
      }
      case  "layout/item_social_post_0": {
        return R.layout.item_social_post;
      }
      case  "layout/fragment_feed_item_detail_0": {
        return R.layout.fragment_feed_item_detail;
      }
      case  "layout/categories_list_item_vertical_0": {
        return R.layout.categories_list_item_vertical;
      }
      case  "layout/item_vip_post_0": {
        return R.layout.item_vip_post;
      }
      case  "layout/fragment_list_of_pages_0": {
        return R.layout.fragment_list_of_pages;
      }
      // The landscape tag resolves to the same id as the portrait tag. Only getDataBinder tells
      // the two apart.
      case  "layout-land/fragment_feed_item_detail_0": {
        return R.layout.fragment_feed_item_detail;
      }
      case  "layout/include_post_bottom_0": {
        return R.layout.include_post_bottom;
      }
      case  "layout/activity_subscribe_0": {
        return R.layout.activity_subscribe;
      }
      case  "layout/categories_list_row_0": {
        return R.layout.categories_list_row;
      }
      case  "layout/search_item_track_0": {
        return R.layout.search_item_track;
      }
      case  "layout/search_item_album_0": {
        return R.layout.search_item_album;
      }
      case  "layout/fragment_login_signup_0": {
        return R.layout.fragment_login_signup;
      }
      case  "layout/activity_login_signup_0": {
        return R.layout.activity_login_signup;
      }
      case  "layout/categories_list_0": {
        return R.layout.categories_list;
      }
    }
    // 0 is returned for any tag not listed; Android resource ids are never 0, so it cannot be
    // mistaken for a real layout id.
    return 0;
  }

  /**
   * The bindings use literal variable ids and there is no BR class, so no id has a name here.
   */
  @Override
  public final String convertBrIdToString(int id) {
    return null;
  }
}
