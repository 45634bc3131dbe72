/*
 * Search screen for the current book. It takes the book record from the intent, reuses the shared
 * BookContentSearcher, and shows its results in a list that asks for more when the user reaches
 * its end. Searches run one at a time on a SearchTask; each run extends the searcher's results and
 * hands a fresh snapshot to the adapter. Tapping a result returns its byte position as
 * "new_position" with RESULT_OK and closes the screen. The scroll position is kept in the
 * searcher, so a reopened screen resumes where it was left.
 */
package com.alrilio.voicebook.reading;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alrilio.voicebook.R;
import com.alrilio.voicebook.utils.HistoryReadingSet;
import com.alrilio.widget.TextToast;

import java.util.List;

/**
 * 在当前书籍中搜索关键字, 点击结果后以"new_position"返回其在文件中的字节位置.
 */
public class BookContentSearchActivity extends Activity {

	private BookContentSearcher searcher;
	private EditText keyWordInput;
	private ListView resultListView;
	private BookContentSearchListAdapter adapter;
	private TextToast toast;
	/** 正在执行的搜索, 同一时间只有一个 */
	private SearchTask searchTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookcontent_search);
		toast = new TextToast(this);

		// The intent must carry a "book_info" record; its file path and encoding select the shared
		// searcher instance.
		HistoryReadingSet set = getIntent().getParcelableExtra("book_info");
		searcher = BookContentSearcher.getInstance(set.getFilePath(), set.getTextEncoding());

		keyWordInput = (EditText) findViewById(R.id.keyWordInput);
		resultListView = (ListView) findViewById(R.id.resultListView);
		// 再次进入时显示上一次的关键字和结果
		if (searcher.getKey() != null) {
			keyWordInput.setText(searcher.getKey());
		}
		// onLoadMore repeats the current key; since the searcher continues the same key from where
		// it stopped, this fetches the next batch.
		adapter = new BookContentSearchListAdapter(this, searcher.getSearchResultList()) {
			@Override
			protected void onLoadMore() {
				search(searcher.getKey());
			}
		};
		// Carries the searcher's end state over, so a reopened screen shows the same
		// end-of-results state as before.
		adapter.markLoadingOver(searcher.isSearchOver());
		resultListView.setAdapter(adapter);
		resultListView.setSelection(searcher.getFirstShowItemPosition());
		resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is looked up in the searcher's list; positions outside it give null
				// and the tap is ignored.
				ContentSearchResult result = searcher.getSearchResult(position);
				if (result != null) {
					setResult(RESULT_OK, new Intent().putExtra("new_position", result.getStartPosition()));
					finish();
				}
			}
		});
		resultListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Saved only when the scroll state changes, so reopening restores the first
				// visible row as of the last state change.
				searcher.setFirstShowItemPosition(view.getFirstVisiblePosition());
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});

		findViewById(R.id.searchBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSearchClick();
			}
		});
		keyWordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					onSearchClick();
					return true;
				}
				return false;
			}
		});
		findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void onSearchClick() {
		String key = keyWordInput.getText().toString().trim();
		if (key.length() == 0) {
			toast.showToast(R.string.alert_input_search_keyword);
			return;
		}
		// 隐藏键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(keyWordInput.getWindowToken(), 0);
		// A new keyword sends the list back to the top; the same keyword keeps the position and
		// continues after the last batch.
		if (searcher.isNewKey(key)) {
			resultListView.setSelection(0);
		}
		search(key);
	}

	private void search(String key) {
		// A running search wins: later clicks and load-more requests are dropped until
		// onPostExecute clears the field.
		if (searchTask != null) {
			return;
		}
		searchTask = new SearchTask();
		searchTask.execute(key);
	}

	/**
	 * 在后台线程中搜索, 每次最多取得一批结果; 同一关键字再次搜索时从上次结束处继续
	 */
	private class SearchTask extends AsyncTask<String, Void, List<ContentSearchResult>> {

		@Override
		protected List<ContentSearchResult> doInBackground(String... keys) {
			searcher.search(keys[0]);
			return searcher.getSearchResultList();
		}

		@Override
		protected void onPostExecute(List<ContentSearchResult> results) {
			// Cleared first, so the next click or load-more request can start another search.
			searchTask = null;
			adapter.markLoadingOver(searcher.isSearchOver());
			adapter.setDataList(results);
			// Checks the whole accumulated list, so the toast appears only when nothing at all was
			// found for the key.
			if (results.size() == 0) {
				toast.showToast(R.string.search_no_result);
			}
		}
	}
}
