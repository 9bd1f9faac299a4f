/*
 * Supplies the shared frame for the car wash pages: on each view build it inflates one layout,
 * keeps the action bar, content container, loading view and error view, then calls the page's
 * hooks in a fixed order. Three paired hooks (createContentView/createView,
 * setupActionBar/initActionBar, onPageShow/onShow) give subclasses two names for the same step,
 * the outer one calling the inner by default. Visibility reaches the page through one private
 * flag, fed by resume, pause, hidden changes and returns from other pages. The loading, submitting
 * and error helpers only toggle views of this frame and do nothing before the first build.
 */
package map.android.baidu.carwash.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapframework.api2.ComAPIManager;
import com.baidu.mapframework.app.fpstack.ComBasePage;

import map.android.baidu.carwash.R;
import map.android.baidu.carwash.widgets.ActionBar;

/**
 * Base of every page. onCreateView builds the frame (layout/wash_page: the action bar over a
 * content container that also holds the loading view, the error view and the overlays) and calls
 * the page's hooks in this order:
 * <ol>
 * <li>setupActionBar (or initActionBar), so the content's first requests find the bar's views;</li>
 * <li>createContentView (or createView); the loading and error views already exist, so it may
 * start loading;</li>
 * <li>onFindViews with the content view;</li>
 * <li>createHeaderView and createProvincePicker, added over the content;</li>
 * <li>restoreViewState, only when the view is built again for a page that had one;</li>
 * <li>onPageReady.</li>
 * </ol>
 * onPageShow (or onShow) runs when the page comes into view (resume, shown again, back from another
 * page) and onPageHidden (or onHide) when it leaves it (pause, hidden under another page), once per
 * change. The error view's retry hides it, calls resetPage, then reloadPage, whose
 * default is reloadData, then loadData, then onRefresh: the one a page overrides does the reload.
 * The frame does not call loadData by itself; each page starts its own first load.
 */
public abstract class WashPage extends ComBasePage {

    /** The host activity with the component's own resources. */
    protected PageContext pageContext;
    /** Holds the content, the loading and error views and the overlays, in that order. */
    protected FrameLayout contentContainer;

    private ActionBar actionBar;
    private View loadingView;
    private TextView loadingText;
    private View errorView;
    /**
     * False until the first onCreateView finishes, so restoreViewState runs only when this same
     * page instance builds its view again.
     */
    private boolean viewBuilt;
    /**
     * Starts false, so the first resume or show always reaches onPageShow; every later call
     * compares against it to skip repeats.
     */
    private boolean pageShown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built anew on each view build, so pageContext is null before the first onCreateView and
        // subclasses should use it only from their hooks onward.
        pageContext = new PageContext(ComAPIManager.getComAPIManager().getResourceAPI(getComToken()), getActivity());

        // Every frame view is looked up before any hook runs, so the hooks can already call
        // setLoading, showErrorView or getActionBar.
        View frame = pageContext.inflate(R.layout.wash_page);
        actionBar = (ActionBar) frame.findViewById(R.id.wash_action_bar);
        contentContainer = (FrameLayout) frame.findViewById(R.id.wash_content_container);
        loadingView = frame.findViewById(R.id.wash_loading_view);
        loadingText = (TextView) frame.findViewById(R.id.wash_loading_text);
        errorView = frame.findViewById(R.id.wash_error_view);
        // The arrow acts as the back key: the page may handle it (close an overlay, go back with
        // its result); otherwise it leaves the page.
        actionBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the page only when onBackPressed returns false; a page that returns true
                // keeps itself open.
                if (!onBackPressed()) {
                    goBack();
                }
            }
        });
        frame.findViewById(R.id.wash_error_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error view is hidden before the reload starts, so a reload that fails at
                // once and calls showErrorView(true) leaves it showing.
                showErrorView(false);
                resetPage();
                reloadPage();
            }
        });

        setupActionBar(actionBar);
        View content = createContentView();
        if (content != null) {
            // Index 0 puts the content under the loading and error views already in the container,
            // so those cover it when shown.
            contentContainer.addView(content, 0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            onFindViews(content);
        }
        // Added after the content and in this order, so the province picker is drawn over the
        // header view and both over everything else.
        addOverlay(createHeaderView());
        addOverlay(createProvincePicker());
        // On the first build viewBuilt is still false, so restoreViewState is skipped; it is set
        // just below, before onPageReady.
        if (viewBuilt) {
            restoreViewState();
        }
        viewBuilt = true;
        onPageReady();
        return frame;
    }

    private void addOverlay(View overlay) {
        if (overlay != null) {
            contentContainer.addView(overlay, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A page resumed while hidden under another page is not counted as shown;
        // onHiddenChanged(false) reports it later.
        if (!isHidden()) {
            setPageShown(true);
        }
    }

    @Override
    public void onPause() {
        // The hidden hook runs before the base class's own pause handling.
        setPageShown(false);
        super.onPause();
    }

    /** The host hides the pages under the top one and shows a page again when it comes back. */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        setPageShown(!hidden);
    }

    @Override
    public void onBackFromOtherPage(Bundle bundle) {
        super.onBackFromOtherPage(bundle);
        // When resume already marked the page shown, setPageShown drops this call, so onPageShow
        // does not run twice.
        setPageShown(true);
    }

    /** Calls onPageShow or onPageHidden once per change, whichever of the calls above brings it. */
    private void setPageShown(boolean shown) {
        if (shown != pageShown) {
            pageShown = shown;
            if (shown) {
                onPageShow();
            } else {
                onPageHidden();
            }
        }
    }

    /** The page's content. The default is createView(). */
    protected View createContentView() {
        return createView();
    }

    protected View createView() {
        return null;
    }

    /** An overlay over the content (the order page's time picker). */
    protected View createHeaderView() {
        return null;
    }

    /** An overlay over the content for choosing a province. */
    protected View createProvincePicker() {
        return null;
    }

    /** Called with the content view once it is in the frame. */
    protected void onFindViews(View contentView) {
    }

    /** The default is initActionBar(actionBar). */
    protected void setupActionBar(ActionBar actionBar) {
        initActionBar(actionBar);
    }

    protected void initActionBar(ActionBar actionBar) {
    }

    /** Puts what the page kept back into the views built again. */
    protected void restoreViewState() {
    }

    protected void onPageReady() {
    }

    /** Called by the retry before the reload. */
    protected void resetPage() {
    }

    protected void reloadPage() {
        reloadData();
    }

    protected void reloadData() {
        loadData();
    }

    protected void loadData() {
        onRefresh();
    }

    protected void onRefresh() {
    }

    /** The default is onShow(). */
    protected void onPageShow() {
        onShow();
    }

    protected void onShow() {
    }

    /** The default is onHide(). */
    protected void onPageHidden() {
        onHide();
    }

    protected void onHide() {
    }

    protected void showLoading(boolean show) {
        setLoading(show);
    }

    /** Shows or hides the loading view over the content. */
    public void setLoading(boolean loading) {
        showProgress(loading, R.string.wash_page_loading);
    }

    /** The loading view with the submitting text, while a form is sent. */
    public void setSubmitting(boolean submitting) {
        showProgress(submitting, R.string.wash_page_submitting);
    }

    private void showProgress(boolean show, int textId) {
        // Calls made before onCreateView, when no frame views exist yet, are ignored.
        if (loadingView == null) {
            return;
        }
        if (show) {
            // The text is only changed when showing; hiding leaves the last text, which the next
            // show replaces.
            loadingText.setText(textId);
        }
        loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    protected void showError(boolean show) {
        showErrorView(show);
    }

    /** Shows or hides the error view, whose retry reloads the page. */
    protected void showErrorView(boolean show) {
        if (errorView != null) {
            errorView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    protected void showToast(String text) {
        Activity activity = getActivity();
        // An empty or null text and a page with no activity show nothing.
        if (activity != null && !TextUtils.isEmpty(text)) {
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        }
    }

    protected ActionBar getActionBar() {
        return actionBar;
    }
}
