package index.chat.fragment.ebook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import index.chat.R;
import index.chat.base.BaseFragment;
import index.chat.base.EBookHepler;
import index.chat.base.ResourceCenter;
import index.chat.data.ebook.EBookInfo;
import index.chat.dataAgent.EBookDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.GetEBookInfoRequestParam;
import index.chat.service.DataService;
import index.chat.widget.ebook.BookItem;
import index.chat.widget.ebook.BookcaseView;

import java.util.ArrayList;

/**
 * Bookcase tab of EBookActivity: the books stored on this device, on one shelf. A book opens in
 * the PDF viewer through EBookHepler.
 */
public class BookcaseFragment extends BaseFragment implements EBookDataAgent.GetEBookInfoCallback, BookItem.OnBookItemClickListener {

	private static final int LAYOUT_BOOKCASE = R.layout.fragment_ebook_bookcase;
	private static final int ID_BOOKCASE_DOCK = R.id.id_bookcase_fragment_dock;
	private static final int ID_NO_DATA_HINT = R.id.id_bookcase_fragment_no_data_hint;
	private static final int ID_PROGRESSBAR = R.id.id_bookcase_fragment_progressbar;

	private View mRootView = null;
	private LinearLayout mBookcaseDock = null;
	private TextView mNoDataHint = null;
	private ProgressBar mProgressBar = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(LAYOUT_BOOKCASE, null);
		mBookcaseDock = (LinearLayout) mRootView.findViewById(ID_BOOKCASE_DOCK);
		mNoDataHint = (TextView) mRootView.findViewById(ID_NO_DATA_HINT);
		mProgressBar = (ProgressBar) mRootView.findViewById(ID_PROGRESSBAR);
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloaded on every resume, so books downloaded in the other tab show up here.
		requestLocalBooks();
	}

	private void requestLocalBooks() {
		ArrayList<Integer> bookIds = DataService.getInstance(mContext).getLocalAllBooks();
		// With no local ids, no request is sent and the no-data hint shows at once.
		if (bookIds == null || bookIds.size() <= 0) {
			updateBookcase(null);
			return;
		}
		// The progress bar appears only when a request actually goes out.
		mProgressBar.setVisibility(View.VISIBLE);
		DataService.getInstance(mContext).getEbookInfoList(new GetEBookInfoRequestParam(bookIds), this);
	}

	private void updateBookcase(ArrayList<EBookInfo> books) {
		// The dock is cleared first so each reload replaces the shelf instead of adding a second
		// one.
		mBookcaseDock.removeAllViews();
		if (books == null || books.size() <= 0) {
			mNoDataHint.setVisibility(View.VISIBLE);
			return;
		}
		// INVISIBLE rather than GONE, so the hint keeps its space in the layout.
		mNoDataHint.setVisibility(View.INVISIBLE);

		BookcaseView bookcaseView = new BookcaseView(mContext);
		bookcaseView.setTitle(mContext.getResources().getString(R.string.ebook_bookcase_title));
		// The shelf is sized from the full screen height, not from the dock's height.
		bookcaseView.setParentHeight(ResourceCenter.getInstance().getScreenHeight());
		for (EBookInfo book : books) {
			BookItem bookItem = new BookItem(mContext);
			bookItem.setBookInfo(book);
			// Every book here comes from the local store, so each item is marked checked.
			bookItem.setBookChecked(true);
			bookItem.setOnBookItemClickListener(this);
			bookcaseView.addBook(bookItem);
		}
		mBookcaseDock.addView(bookcaseView);
	}

	@Override
	public void onGetEbookInfoOK(ArrayList<EBookInfo> infoArrayList) {
		mProgressBar.setVisibility(View.INVISIBLE);
		updateBookcase(infoArrayList);
	}

	@Override
	public void onGetEbookInfoError(GetEBookInfoRequestParam requestParam, EECError error) {
		mProgressBar.setVisibility(View.INVISIBLE);
		// On error the previous shelf stays as it was; only the progress bar and a toast change.
		Toast.makeText(mContext, R.string.ebook_list_loading_error, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onBookClick(EBookInfo book) {
		EBookHepler.showEbookPDF(mContext, book, true);
	}

	@Override
	protected boolean onBackPressed() {
		return false;
	}
}
