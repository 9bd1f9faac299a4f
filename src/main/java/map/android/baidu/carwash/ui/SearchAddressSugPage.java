/*
 * Keyword page: the editor's search action or the action bar button calls search, which trims and
 * checks the text, and goBackWith hides the keyboard and returns the result bundle. Back always
 * returns through goBackWith, so the previous page gets a bundle either way.
 */
package map.android.baidu.carwash.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import map.android.baidu.carwash.R;
import map.android.baidu.carwash.widgets.ActionBar;

/**
 * The search box of the address page. A keyword goes back as type "address_sug" with the keyword
 * under "car_address_sug"; back goes with the type alone, so the address page searches nothing.
 */
public class SearchAddressSugPage extends WashPage {

    private EditText searchText;

    @Override
    protected View createContentView() {
        View view = pageContext.inflate(R.layout.search_address_sug_page);
        searchText = (EditText) view.findViewById(R.id.sug_search_text);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL also arrives for the Enter key of a hardware keyboard, so both start a
                // search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                    search();
                    // true consumes the action, so the editor does not run its default handling.
                    return true;
                }
                return false;
            }
        });
        return view;
    }

    @Override
    protected void setupActionBar(ActionBar actionBar) {
        actionBar.setTitle(R.string.sug_title);
        actionBar.setRightButton(R.string.sug_search, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
    }

    @Override
    protected void onPageReady() {
        searchText.requestFocus();
    }

    private void search() {
        // Trimmed, so "  " counts as empty and shows the toast instead of returning.
        String keyWord = searchText.getText().toString().trim();
        if (TextUtils.isEmpty(keyWord)) {
            showToast(getString(R.string.sug_search_empty));
        } else {
            goBackWith(keyWord);
        }
    }

    @Override
    public boolean onBackPressed() {
        goBackWith(null);
        // true: this page handles back itself.
        return true;
    }

    private void goBackWith(String keyWord) {
        InputMethodManager imm = (InputMethodManager) pageContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before leaving, so it does not stay open over the previous page.
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        }
        Bundle bundle = new Bundle();
        bundle.putString("type", "address_sug");
        // Null means back: the key is left out rather than stored as null.
        if (keyWord != null) {
            bundle.putString("car_address_sug", keyWord);
        }
        goBack(bundle);
    }
}
