/*
 * Context handed to pages: it keeps the activity as its base but routes resources and layout
 * inflation to the host's resource API. getResources, getSystemService and getInflater work
 * together so that inflaters obtained from this context resolve the component's layouts and
 * strings.
 */
package map.android.baidu.carwash.ui;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

import com.baidu.mapframework.api2.ComResourceApi;

/**
 * A page's context: the host activity, with the component's own resources taken from the host's
 * resource API. getString(int) and getDrawable(int) are Context's own and read getResources(), so
 * they also answer from the component's resources.
 */
public class PageContext extends ContextWrapper {

    private final ComResourceApi resourceApi;
    private final Activity activity;
    /**
     * Created on the first call to getInflater and reused after that.
     */
    private LayoutInflater inflater;

    public PageContext(ComResourceApi resourceApi, Activity activity) {
        super(activity);
        this.resourceApi = resourceApi;
        this.activity = activity;
    }

    /** Inflates one of the component's layouts, without a parent. */
    public View inflate(int layoutId) {
        // Delegated to the resource API, not to the inflater below.
        return resourceApi.inflate(layoutId);
    }

    /** An inflater whose views get this context, and so the component's resources. */
    public LayoutInflater getInflater() {
        if (inflater == null) {
            // cloneInContext keeps the settings of the activity's inflater but gives new views
            // this context.
            inflater = LayoutInflater.from(activity).cloneInContext(this);
        }
        return inflater;
    }

    /** LayoutInflater.from(this) gives getInflater(), so adapters given this context inflate right. */
    @Override
    public Object getSystemService(String name) {
        if (LAYOUT_INFLATER_SERVICE.equals(name)) {
            return getInflater();
        }
        return super.getSystemService(name);
    }

    @Override
    public Resources getResources() {
        // Asked on every call, not cached here.
        return resourceApi.getResources();
    }

    public Activity getBaseActivity() {
        return activity;
    }
}
