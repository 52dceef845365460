/*
 * Backs a RecyclerView list of language rows. Each item's language text is replaced by its
 * MappingLanguage translation when it is added or updated. Each row's flag image is loaded from
 * assets the first time it is bound and then cached on the item. The index of the active row,
 * whose flag is drawn wide, is kept in currentActive, and every mutator keeps that index in step
 * with the list and sends the matching notify call.
 */
package com.quavitro.adventisttranslator;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.velredor.tools.animation.TranslateSize;

import com.quavitro.adventisttranslator.language.MappingLanguage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

class MainLanguagesAdapter extends RecyclerView.Adapter<LanguageViewHolder> {
	private Context mContext;
	private List<MainLanguageItem> mList;
    private MappingLanguage mMappingLanguage;
    /**
     * setAnimate animates only while this is above -1, and then records the position it was given.
     */
    protected int mLastPosition = -1;
    /**
     * Pixel widths converted once from 5dp and 80dp; with a display density of 3.0 they become 15
     * and 240, and the int cast truncates any fraction.
     */
    private int flag_begin_width;
    private int flag_final_width;
    
    /**
     * Index in mList of the active row, or null when no row is active.
     */
    private Integer currentActive;
	
	public MainLanguagesAdapter(Context context) {
        super();
        this.mContext = context;
        this.mList = new ArrayList<MainLanguageItem>();
        this.mMappingLanguage = new MappingLanguage(context);
        this.flag_begin_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, mContext.getResources().getDisplayMetrics());
        this.flag_final_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, mContext.getResources().getDisplayMetrics());
    }

    @Override
    public LanguageViewHolder onCreateViewHolder(ViewGroup viewGroup,
                                                 int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still gives the root its layout params.
        View v = LayoutInflater.from(mContext.getApplicationContext())
                .inflate(R.layout.main_item_language, viewGroup, false);

        return new LanguageViewHolder(v);
    }

	@Override
	public void onBindViewHolder(LanguageViewHolder viewholder, int i) {
        MainLanguageItem row = mList.get(i);
 
        viewholder.tv_language.setText(row.getLanguage());
        // The drawable is cached on the item, so rebinding a row never reopens the asset.
        if (row.getImageFlag() == null){
            try {
                // The flag code is upper-cased into an asset path, e.g. "br" becomes
                // "flags/BR.png"; a missing file or a null code throws, and the catch then uses
                // the placeholder.
                InputStream flag = mContext.getAssets().open("flags/" + row.getFlag().toUpperCase() + ".png");
                row.setImageFlag(Drawable.createFromStream(flag, null));
                flag.close();
            }catch (Exception e){
                row.setImageFlag(mContext.getResources().getDrawable(R.drawable.flag_unknown));
            }
        }

        viewholder.iv_flag.setImageDrawable(row.getImageFlag());
        // the active language shows a wide flag, the others a narrow one
        ViewGroup.LayoutParams lp = viewholder.iv_flag.getLayoutParams();
        lp.width = row.isActive() ? flag_final_width : flag_begin_width;
    }
	
	@Override
	public int getItemCount() {
		return mList.size();
	}
	
	protected void addItem(MainLanguageItem item) {
        // The translation is stored in the item itself, so the list only ever holds translated
        // names.
        item.setLanguage(mMappingLanguage.getTranslation(item.getLanguage()));

		mList.add(item);
		// The new item is always appended, so the inserted position is the last index.
		notifyItemInserted(mList.size()-1);
	}
	
	protected void removeItem(MainLanguageItem item) {
		int position = mList.indexOf(item);
		mList.remove(position);
        // The rows after the removed one move up by one; a removed active row leaves none active.
        if (currentActive != null && position <= currentActive) {
            // With the active row at 4, removing row 2 moves it to 3, removing row 4 clears it,
            // and removing row 6 leaves it unchanged.
            currentActive = position == currentActive ? null : currentActive - 1;
        }
        notifyItemRemoved(position);
	}
	
	protected void removeItemById(int itemId) {
		// Only the first item with a matching id is removed, and the break stops iteration before
		// the modified list is read again.
		for (MainLanguageItem item : mList) {
			if(item.getId() == itemId) {
				removeItem(item);
				break;
			}
		}
	}
	
	protected void clear() {
		// The list is replaced rather than emptied, and the active index is reset because no old
		// position stays valid.
		this.mList = new ArrayList<MainLanguageItem>();
		currentActive = null;
		notifyDataSetChanged();
	}
	
	protected MainLanguageItem getItem(int position) {
		return mList.get(position);
	}
	
	protected MainLanguageItem getItemById(int itemId) {
		for (MainLanguageItem item : mList) {
			if(item.getId() == itemId) {
				return item;
			}
		}
		return null;
	}	
	
	/**
	 * The incoming item is translated first; if no stored item has this id, it is dropped without
	 * any notify call.
	 */
	protected void updateItem(int itemId, MainLanguageItem item) {
        item.setLanguage(mMappingLanguage.getTranslation(item.getLanguage()));

        MainLanguageItem mli = getItemById(itemId);

		if(mli != null) { 
            // The active flag is copied over, so the replacement keeps the highlight, and
            // currentActive stays valid because the position does not change.
            item.setActive(mli.isActive());
			int pos = mList.indexOf(mli);
            mList.set(pos, item);
		    notifyItemChanged(pos);
		}
	}
	
	protected void setActive(int position) {
		// The previous row is switched off and rebound first, so it shrinks back to the narrow
		// flag.
		if(currentActive != null) {
			mList.get(currentActive).setActive(false);
			notifyItemChanged(currentActive);
		}

        // A negative position, such as -1 from setActive(item) with an absent item, only clears
        // the previous row's flag.
        if (position >= 0) {
            mList.get(position).setActive(true);
            notifyItemChanged(position);
            currentActive = position;
        }
	}
	
	protected void setActive(MainLanguageItem item) {
		setActive(mList.indexOf(item));
	}
	
	 protected void setAnimate(View view, int width, int i) {
	        if(mLastPosition > -1) {
	        	TranslateSize anime  = new TranslateSize(view);
				anime.setWidth(width);
				// The animation resizes the view toward the given width over 643 ms.
				anime.setDuration(643);
				view.startAnimation(anime);
	            mLastPosition = i;
	        }
	    }

    public Integer getCurrentActive() {
        // Null maps to 0, so callers get position 0 when no row is active.
        return currentActive == null ? 0 : currentActive;
    }
}
