/*
 * A five-star score strip. The constructor inflates the star-score layout once and keeps handles
 * to its five star image views.
 */
package index.chat.widget.ebook;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import index.chat.R;

public class StarScoreView extends LinearLayout{

	private Context mContext = null;
	/**
	 * These are the star images for docks 1 to 5, in layout order. They are assigned by init
	 * during construction.
	 */
	private ImageView mStartDock1 = null;
	private ImageView mStartDock2 = null;
	private ImageView mStartDock3 = null;
	private ImageView mStartDock4 = null;
	private ImageView mStartDock5 = null;
	private LayoutInflater mInflater = null;
	
	private static final int LAYOUT_STAR_SCORE      = R.layout.widget_star_score_view;
	private static final int ID_STAR_DOCK_1         = R.id.id_widget_star_score_dock_1;
	private static final int ID_STAR_DOCK_2         = R.id.id_widget_star_score_dock_2;
	private static final int ID_STAR_DOCK_3         = R.id.id_widget_star_score_dock_3;
	private static final int ID_STAR_DOCK_4         = R.id.id_widget_star_score_dock_4;
	private static final int ID_STAR_DOCK_5         = R.id.id_widget_star_score_dock_5;
	private static final int ID_MAIN_DOCK           = R.id.id_widget_star_score_view_main_dock;
	
	/**
	 * This is the constructor used when inflating from XML. The one-argument constructor passes
	 * null attributes here, so both paths run the same init.
	 */
	public StarScoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		init();
	}

	public StarScoreView(Context context) {
		this(context, null);
	}
	
	private void init(){
		// With a null parent, the root's layout attributes from XML are not turned into
		// LayoutParams; addView then gives it default LinearLayout params.
		ViewGroup root = (ViewGroup) mInflater.inflate(LAYOUT_STAR_SCORE, null);
		mStartDock1 = (ImageView) root.findViewById(ID_STAR_DOCK_1);
		mStartDock2 = (ImageView) root.findViewById(ID_STAR_DOCK_2);
		mStartDock3 = (ImageView) root.findViewById(ID_STAR_DOCK_3);
		mStartDock4 = (ImageView) root.findViewById(ID_STAR_DOCK_4);
		mStartDock5 = (ImageView) root.findViewById(ID_STAR_DOCK_5);
		this.addView(root);
	}
	
	public void setScore(int score){
		
	}
}
