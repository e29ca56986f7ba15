package index.chat.fragment.ebook;

import android.content.Context;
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
import index.chat.base.ResourceCenter;
import index.chat.base.UrlUtil;
import index.chat.data.LanguageType;
import index.chat.data.ebook.EBookInfo;
import index.chat.data.ebook.EBookListData;
import index.chat.dataAgent.EBookDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.event.FileTransferAgent;
import index.chat.fragment.ebook.adapter.BookDownloadAdapter;
import index.chat.service.DataService;

import java.util.ArrayList;

/**
 * Download tab of EBookActivity: every book the server offers, all categories in one list. A tap
 * downloads a book not yet on this device (counting the download) and opens it; the remove button
 * deletes the local copy.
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
		// The list is requested again on every resume, so the progress bar reappears each time.
		requestBookList();
	}

	private void requestBookList() {
		mProgressBar.setVisibility(View.VISIBLE);
		DataService.getInstance(mContext).getEBookList(this);
	}

	@Override
	public void onGetEbookOK(ArrayList<EBookListData> eBookListDataArrayList) {
		mProgressBar.setVisibility(View.INVISIBLE);
		// The progress bar is already hidden here, and a null reply leaves the current list
		// untouched.
		if (eBookListDataArrayList == null) {
			return;
		}

		ArrayList<EBookInfo> books = new ArrayList<EBookInfo>();
		for (EBookListData category : eBookListDataArrayList) {
			// Books are listed in category order. A book in two categories appears once per
			// category.
			books.addAll(category.bookList);
		}

		// The adapter and its remove listener are created once per fragment and reused on later
		// replies.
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
		// A book on this device opens at once (EBookHepler fetches its file again if it is gone).
		if (DataService.getInstance(mContext).isBookExist(book.timId)) {
			EBookHepler.showEbookPDF(mContext, book, true);
			return;
		}
		// EBookHepler needs a stored path, so a new book is fetched here, counted as a download, then opened.
		DataService.getInstance(mContext).addEbookDownloadCount(book.timId, this);
		downloadBook(book);
	}

	/** As EBookHepler fetches a missing file: IN takes the En path, every other language the Tw one. */
	private void downloadBook(final EBookInfo book) {
		// The context is captured at the tap, so the download callbacks use that same context.
		final Context context = mContext;
		String path = ResourceCenter.getInstance().getAppCurrentLanguage().equals(LanguageType.IN) ? book.timEnFilePath : book.timTwFilePath;
		Toast.makeText(context, R.string.ebook_downloading_content, Toast.LENGTH_SHORT).show();
		DataService.getInstance(context).downloadEbook(book.timId, UrlUtil.getInstance().refactorAndEncode(path + book.timDocUrl),
				book.timDocUrl, new FileTransferAgent.FileTransferCallback() {
			// Only the download half of the callback is used here.
			@Override
			public void onUploadFileOK() {
			}

			@Override
			public void onUploadFileError(EECError error) {
			}

			@Override
			public void onDownloadFileOK(String filePath) {
				// downloadEbook has stored the path, so the book now opens
				Toast.makeText(context, R.string.ebook_downloading_success, Toast.LENGTH_SHORT).show();
				EBookHepler.showEbookPDF(context, book, false);
			}

			@Override
			public void onDownloadFileError(EECError error) {
				Toast.makeText(context, R.string.ebook_downloading_error, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onRemoveBook(EBookInfo bookInfo) {
		// The toast appears only when removal reports success. The list itself is not reloaded
		// here.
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
