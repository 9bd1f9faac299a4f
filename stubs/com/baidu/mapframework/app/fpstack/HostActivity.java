package com.baidu.mapframework.app.fpstack;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.mapframework.component2.message.base.ComToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the host map app's activity that shows a component's pages. It keeps the page stack:
 * the top page is shown, the pages below it are hidden and paused; a page that comes back on top is shown
 * and resumed, as under the host's own page stack.
 */
public class HostActivity extends Activity {
	private static HostActivity current;

	private final ArrayList<ComBasePage> pages = new ArrayList<ComBasePage>();
	private FrameLayout container;

	/** The host activity the host's APIs work with; null when none is open. */
	public static HostActivity getCurrent() {
		return current;
	}

	public static HostActivity requireCurrent() {
		if (current == null) {
			throw new IllegalStateException("no host activity is open");
		}
		return current;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		container = new FrameLayout(this);
		container.setId(View.generateViewId());
		setContentView(container);
		current = this;
	}

	@Override
	protected void onDestroy() {
		if (current == this) {
			current = null;
		}
		super.onDestroy();
	}

	/** The page on top, or null. */
	public ComBasePage getTopPage() {
		return pages.isEmpty() ? null : pages.get(pages.size() - 1);
	}

	/** The stack, bottom first. */
	public List<ComBasePage> getPages() {
		return Collections.unmodifiableList(pages);
	}

	/**
	 * Shows a new page of the class over the current one, with the arguments and the token. With
	 * clearTop, a page of that class already in the stack comes back to the top instead (the pages
	 * above it go); it gets non-null arguments through onBackFromOtherPage.
	 */
	public void navigateTo(Class<?> pageClass, Bundle args, ComToken token, boolean clearTop) {
		if (clearTop) {
			for (int i = pages.size() - 1; i >= 0; i--) {
				if (pages.get(i).getClass() == pageClass) {
					popTo(i);
					if (args != null) {
						pages.get(i).onBackFromOtherPage(args);
					}
					return;
				}
			}
		}
		ComBasePage page;
		try {
			page = (ComBasePage) pageClass.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot make page " + pageClass.getName(), e);
		}
		page.setArguments(args);
		page.setComToken(token);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		ComBasePage top = getTopPage();
		if (top != null) {
			transaction.hide(top);
		}
		transaction.add(container.getId(), page, pageClass.getName());
		pages.add(page);
		run(transaction);
		if (top != null) {
			top.onPause();
		}
	}

	/** Removes the page and those above it; the page below gets the bundle. No page left: the host closes. */
	void goBack(ComBasePage page, Bundle bundle) {
		int index = pages.indexOf(page);
		if (index < 0) {
			return;
		}
		popTo(index - 1);
		ComBasePage below = getTopPage();
		if (below == null) {
			finish();
		} else {
			below.onBackFromOtherPage(bundle);
		}
	}

	/** The back key: the top page may handle it, else it leaves. */
	@Override
	public void onBackPressed() {
		ComBasePage top = getTopPage();
		if (top == null) {
			super.onBackPressed();
		} else if (!top.onBackPressed()) {
			goBack(top, null);
		}
	}

	/** Keeps pages 0..index, removes the rest and shows page index. */
	private void popTo(int index) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		boolean back = pages.size() > index + 1;
		while (pages.size() > index + 1) {
			transaction.remove(pages.remove(pages.size() - 1));
		}
		if (index >= 0) {
			transaction.show(pages.get(index));
		}
		run(transaction);
		if (back && index >= 0) {
			pages.get(index).onResume();
		}
	}

	/** Runs the change at once, so a caller sees the pages right after; inside another change it runs next. */
	private void run(FragmentTransaction transaction) {
		transaction.commitAllowingStateLoss();
		FragmentManager manager = getFragmentManager();
		try {
			manager.executePendingTransactions();
		} catch (IllegalStateException inOtherChange) {
			// A page moved from inside its own lifecycle; the running change picks this one up.
		}
	}
}
