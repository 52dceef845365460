/*
 * Shows a four-page swipeable tutorial, lighting the bullet for the current page and swapping the
 * "next" text and bullets for a start button on the last page. Finishing records that the tutorial
 * has been seen and opens the main screen. While the screen is in the foreground it binds to the
 * translator service without starting it, and the connection's only use here is to decide whether
 * the main screen gets a "from" extra. The last-page index 3, checked in both the page listener
 * and next, must match the last step the adapter builds.
 */
package com.quavitro.adventisttranslator.tutorial;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavitro.adventisttranslator.MainActivity;
import com.quavitro.adventisttranslator.R;
import com.quavitro.adventisttranslator.services.AdventistTranslatorService;
import com.quavitro.adventisttranslator.services.IAdventistTranslatorService;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends AppCompatActivity {

    private SharedPreferences mPreferenceManager;


    private TextView mTextView;
    private ViewGroup mViewGroupBullet;
    private ViewPager mViewPage;
    private Button mButtonStart;
    /**
     * Set by the connection callbacks; stays null until a bind succeeds, and because binding uses
     * flag 0 it stays null whenever the service is not already running.
     */
    private IAdventistTranslatorService mService;

    //flag to know position current
    private int currentBullet = 0;

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AdventistTranslatorService, cast the IBinder and get the service instance
            mService = ((AdventistTranslatorService.AdventistTranslatorBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);
        mPreferenceManager = PreferenceManager.getDefaultSharedPreferences(this);


        mTextView = findViewById(R.id.tv_next);
        mViewGroupBullet = findViewById(R.id.ll_bullet);
        mButtonStart = findViewById(R.id.b_start);
        // The button only appears on the last page, where next opens the main screen instead of
        // advancing.
        mButtonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TutorialActivity.this.next(v);
            }
        });

        mViewPage = findViewById(R.id.vp_content);
        mViewPage.setAdapter(new HelpAdapter());

        // onPageSelected is not fired for the initial page, so currentBullet starting at 0 is what
        // keeps it in step with the pager.
        mViewPage.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            //change bullet
            @Override
            public void onPageSelected(int position) {
                ((ImageView) mViewGroupBullet.getChildAt(position)).setImageResource(R.drawable.bullet_white);

                // Index 3 is the fourth and last step in HelpAdapter; adding or removing steps
                // requires changing this and the check in next.
                if (position == 3) {
                    mTextView.setVisibility(View.INVISIBLE);
                    mViewGroupBullet.setVisibility(View.INVISIBLE);
                    mButtonStart.setVisibility(View.VISIBLE);
                } else {
                    mViewGroupBullet.setVisibility(View.VISIBLE);
                    mTextView.setVisibility(View.VISIBLE);
                    mButtonStart.setVisibility(View.INVISIBLE);
                }

                ((ImageView) mViewGroupBullet.getChildAt(currentBullet)).setImageResource(R.drawable.bullet_white_fade);
                currentBullet = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Bind to AdventistTranslatorService without creating it
        Intent connectIntent = new Intent(this, AdventistTranslatorService.class);
        // Flag 0 binds without creating the service; the matching unbind in onPause keeps at most
        // one binding per resume/pause cycle.
        bindService(connectIntent, mConnection, 0);

    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindService(mConnection);
    }

    public void next(View view) {
        // On the last page finish the tutorial; on any earlier page advance by one.
        if (mViewPage.getCurrentItem() == 3) {

            Intent intent = new Intent(this, MainActivity.class);

            // The extra is only added while the service is bound.
            if (mService != null)
                intent.putExtra("from", "tutorial");

            //Dont show tutorial again
            mPreferenceManager.edit().putBoolean("firstUse", false).commit();

            startActivity(intent);
            // Finishing removes the tutorial from the back stack, so Back from the main screen
            // does not return here.
            finish();
        } else {
            changeStep("+");
        }
    }

    /**
     * "+" moves forward, "-" moves back, and a string of digits jumps to that index, so "2"
     * selects the third page; other strings are ignored. A digit string too large for an int
     * passes the regex but makes parseInt throw NumberFormatException.
     */
    private void changeStep(String opt) {

        switch (opt) {
            case "+":
                mViewPage.setCurrentItem(mViewPage.getCurrentItem() + 1, true);
                break;
            case "-":
                mViewPage.setCurrentItem(mViewPage.getCurrentItem() - 1, true);
                break;

            default:
                if (opt.matches("^\\d+$")) {
                    mViewPage.setCurrentItem(Integer.parseInt(opt), true);
                }
                break;
        }
    }

    /**
     * A simple pager adapter that shows the 4 tutorial steps, in
     * sequence.
     */
    class HelpAdapter extends PagerAdapter {

        /**
         * List order is page order, and its size of 4 is what the hard-coded last index 3 relies
         * on.
         */
        private List<Steps> mSteps = new ArrayList<>();

        public HelpAdapter() {
            mSteps.add(new Steps(R.string.help_step1_help, R.string.help_step1_title, R.string.help_step1_message, R.drawable.ic_shield));
            mSteps.add(new Steps(R.string.help_step2_help, R.string.help_step2_title, R.string.help_step2_message, R.drawable.ic_phone));
            mSteps.add(new Steps(R.string.help_step3_help, R.string.help_step3_title, R.string.help_step3_message, R.drawable.ic_wifi));
            mSteps.add(new Steps(R.string.help_step4_help, R.string.help_step4_title, R.string.help_step4_message, R.drawable.ic_iasd));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            Steps row = mSteps.get(position);
            // Inflated with attachToRoot false and then added by hand, so the view itself can be
            // returned as the page's key object.
            View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.tutorial_view, container, false);
            container.addView(v);

            ((TextView) v.findViewById(R.id.tv_help)).setText(row.help);
            ((TextView) v.findViewById(R.id.tv_title)).setText(row.title);
            ((TextView) v.findViewById(R.id.tv_message)).setText(row.message);
            ((ImageView) v.findViewById(R.id.iv_icon)).setImageResource(row.idIcon);
            return v;
        }

        @Override
        public int getCount() {
            return mSteps.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches because instantiateItem returns the page view itself as its key.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }
    }

    class Steps {
        public String help;
        public String title;
        public String message;
        public int idIcon;

        Steps(int help, int title, int message, int idIcon) {
            // Strings are resolved once, through the activity, when the adapter is built rather
            // than each time a page is shown.
            this.help = getString(help);
            this.title = getString(title);
            this.message = getString(message);
            this.idIcon = idIcon;
        }
    }

}
