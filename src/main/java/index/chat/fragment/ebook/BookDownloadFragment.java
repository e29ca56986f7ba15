package index.chat.fragment.ebook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import index.chat.R;
import index.chat.base.BaseFragment;
import index.chat.base.EBookHepler;
import index.chat.data.ebook.EBookInfo;
import index.chat.data.ebook.EBookListData;
import index.chat.dataAgent.EBookDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.fragment.ebook.adapter.BookDownloadAdapter;
import index.chat.service.DataService;

import java.util.ArrayList;

/**
 * Download tab of EBookActivity: every book the server offers, all categories in one list. A tap
 * downloads the book (counting the download) and opens it; the remove button deletes the local copy.
 */
public class BookDownloadFragment extends BaseFragment implements EBookDataAgent.GetEBookCallback, AdapterView.OnItemClickListener,
		BookDownloadAdapter.OnBookRemoveListener, EBookDataAgent.AddEbookDownloadCountCallback {

	private static final int LAYOUT_BOOK_DOWNLOAD = R.layout.fragment_ebook_download;
	private static final int ID_LISTVIEW = R.id.id_book_download_fragment_list;
	private static final int ID_PROGRESSBAR = R.id.id_book_download_fragment_progressbar;

	private View mRootView = null;
	private ListView mListView = null;
	private ProgressBar mProgressBar = null;
	private BookDownloadAdapter mAdapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(LAYOUT_BOOK_DOWNLOAD, null);
		mListView = (ListView) mRootView.findViewById(ID_LISTVIEW);
		mProgressBar = (ProgressBar) mRootView.findViewById(ID_PROGRESSBAR);
		mListView.setOnItemClickListener(this);
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		requestBookList();
	}

	private void requestBookList() {
		mProgressBar.setVisibility(View.VISIBLE);
		DataService.getInstance(mContext).getEBookList(this);
	}

	@Override
	public void onGetEbookOK(ArrayList<EBookListData> eBookListDataArrayList) {
		mProgressBar.setVisibility(View.INVISIBLE);
		if (eBookListDataArrayList == null) {
			return;
		}

		ArrayList<EBookInfo> books = new ArrayList<EBookInfo>();
		for (EBookListData category : eBookListDataArrayList) {
			books.addAll(category.bookList);
		}

		if (mAdapter == null) {
			mAdapter = new BookDownloadAdapter(mContext);
			mAdapter.setOnBookRemoveListener(this);
		}
		mAdapter.updateData(books);
		// The tab host builds a new view each time the tab is shown, so the adapter is set again.
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onGetEbookError(EECError error) {
		mProgressBar.setVisibility(View.INVISIBLE);
		Toast.makeText(mContext, R.string.ebook_list_loading_error, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mAdapter == null) {
			return;
		}
		EBookInfo book = mAdapter.getItem(position);
		// Only a book not yet on this device counts as a download; showEbookPDF downloads it when
		// its file is missing and opens it.
		if (!DataService.getInstance(mContext).isBookExist(book.timId)) {
			DataService.getInstance(mContext).addEbookDownloadCount(book.timId, this);
		}
		EBookHepler.showEbookPDF(mContext, book, true);
	}

	@Override
	public void onRemoveBook(EBookInfo bookInfo) {
		if (DataService.getInstance(mContext).removeBookFromLocal(bookInfo.timId)) {
			Toast.makeText(mContext, R.string.ebook_remove_done, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onAddEbookDownloadCountOK() {

	}

	@Override
	public void onAddEbookDownloadCountError(int timId, EECError error) {

	}

	@Override
	protected boolean onBackPressed() {
		return false;
	}
}
