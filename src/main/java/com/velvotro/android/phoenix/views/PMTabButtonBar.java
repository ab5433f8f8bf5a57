/*
 * Shows one section at a time: a row of tab buttons, one per section, chooses which section's view
 * fills a shared content frame. A selection either builds the view from content the section
 * already has, reloading it if its refresh flag is set, or shows a loading layout and starts a
 * load. In the second case a SectionCallback fills the frame later. A one-shot timer task sets a
 * section's flag after the ONE_MINUTE delay, so reloads happen only on a later selection.
 * Container sections laid out as tabs hold a nested bar, and refreshes are passed down to it.
 */
package com.velvotro.android.phoenix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.analytics.PMAnalyticsEngine;
import com.velvotro.android.phoenix.analytics.PMAnalyticsEvents;
import com.velvotro.android.phoenix.core.activities.PMActivity;
import com.velvotro.android.phoenix.core.activities.PMHomeActivity;
import com.velvotro.android.phoenix.models.PMDriver;
import com.velvotro.android.phoenix.models.PMSection;
import com.velvotro.android.phoenix.sdk.config.PMConfigConstants;
import com.velvotro.android.phoenix.sdk.editorial.EditorialCallback;
import com.velvotro.android.phoenix.utility.PMConstants;
import com.velvotro.android.phoenix.utility.PMLog;
import com.velvotro.android.phoenix.views.utility.PMViewBuilder;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PMTabButtonBar extends LinearLayout implements View.OnClickListener {
    private PMActivity _activity;

    private LinearLayout _tabButtonHolder;

    private FrameLayout _tabContent;

    private List<PMSection> _sectionModels;

    private List<PMTabButton> _tabButtons = new ArrayList<PMTabButton>();

    /**
     * Per section id, whether the next selection of an already loaded tab should reload it. It is
     * written from view code and from the timer thread, which Hashtable's synchronized methods
     * allow.
     */
    private Hashtable<Integer, Boolean> _needsRefreshFlags = new Hashtable<Integer, Boolean>();

    private LayoutInflater _inflater;

    private Timer _sectionRefreshTimer;

    private int _tabLevel; // 0 = maintabs, 1 = subtabs

    /**
     * Index of the shown tab; callbacks compare their position with it to drop results for tabs no
     * longer shown.
     */
    private int _currentTabIndex;

    private int _previousTabIndex;

    private PMTabButton _previousTab;

    /**
     * Set while a refreshSection load is pending, so the success callback knows to hide the
     * indicator and restart the analytics clock. It is shared by every callback of this bar.
     */
    private boolean _refresh = false;

    private long _startTime;

    /**
     * Used for layout inflation. It builds no buttons and keeps no activity or sections, so
     * selecting a tab needs the other constructor.
     */
    public PMTabButtonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        _currentTabIndex = 0;
        _previousTabIndex = 0;
    }

    /**
     * tabLevel indexes PMViewConfig's two-entry layout arrays, so only 0 and 1 are valid. The
     * inflated layout must contain tabbuttonholder and tabcontent.
     */
    public PMTabButtonBar(PMActivity activity, int tabLevel,
            List<PMSection> sectionModels) {
        super(activity);

        _activity = activity;
        _startTime = System.currentTimeMillis();

        _sectionModels = sectionModels;
        _inflater = LayoutInflater.from(activity);
        _sectionRefreshTimer = new Timer();

        _tabLevel = tabLevel;

        _inflater.inflate(PMViewConfig.TAB_LAYOUTS[tabLevel], this);

        _tabButtonHolder = (LinearLayout) findViewById(R.id.tabbuttonholder);
        _tabContent = (FrameLayout) findViewById(R.id.tabcontent);

        int tabPosition = 0;
        for (PMSection section : sectionModels) {
            int sectionId = section.getId();
            PMTabButton tabButton = createTabButton(section);
            tabButton.setOnClickListener(this);
            // The tag is the button's position in sectionModels; onClick reads it back as the
            // index into both lists.
            tabButton.setTag(Integer.valueOf(tabPosition));
            _tabButtons.add(tabButton);
            _tabButtonHolder.addView(tabButton);

            // A section that already has content starts flagged, so its first selection shows it
            // and reloads it at once. An empty section goes through the loading path instead.
            if (section.hasContent())
                _needsRefreshFlags.put(sectionId, true);
            else
                _needsRefreshFlags.put(sectionId, false);

            tabPosition++;
        }
    }

    /**
     * The tab widget layout must have a PMTabButton at its root, or the cast throws
     * ClassCastException.
     */
    private PMTabButton createTabButton(PMSection section) {
        PMTabButton button = (PMTabButton) _inflater.inflate(
                PMViewConfig.TAB_WIDGETS[_tabLevel], null);
        button.setText(section.getName());
        return button;
    }

    /**
     * Goes through onClick so a programmatic selection behaves like a tap; the index must lie
     * within the section list.
     */
    public void selectTab(int index) {
        onClick(_tabButtons.get(index));
    }

    /**
     * Every selection, including a tap on the tab already shown, clears the content frame and
     * rebuilds it.
     */
    public void onClick(View tabButton) 
    {
        if (_previousTab != null) 
        {
            _previousTab.setSelected(false);
        }

        tabButton.setSelected(true);

        int tabIndex = (Integer) tabButton.getTag();
        
        ProgressBar loadingIndicator = 
            (ProgressBar) _activity.findViewById(R.id.loading_indicator);
        // Hides any indicator left on by a refresh of the tab being left; refreshSection shows it
        // again if this tab reloads.
        loadingIndicator.setVisibility(View.GONE);

        _previousTabIndex = _currentTabIndex;
        _currentTabIndex = tabIndex;
        
        // Only a real switch ends an analytics span. With _currentTabIndex starting at 0, a first
        // selection of tab 0 logs nothing. A first selection of tab 2 logs the end of section 0's
        // span, measured from construction.
        if (_previousTabIndex != _currentTabIndex)
        {
            PMSection previousSection = _sectionModels.get(_previousTabIndex);
            
            PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeRootNavEndEvent(_startTime, previousSection.getId()));
        }
        _startTime = System.currentTimeMillis();

        _tabContent.removeAllViews();

        PMSection section = _sectionModels.get(tabIndex);
        if (section.hasContent()) 
        {   
            // The driver type string is mapped to an int so the switch can pick a view builder;
            // the four feed drivers share the editorial view.
            int driverRef = PMConfigConstants.driverTypesRefs
                    .get(section.getDriver().getType());

            View sectionView = null;
            switch (driverRef) 
            {
                case PMConfigConstants.driverTypesInt.ARTICLE_FEED_DRIVER:
                case PMConfigConstants.driverTypesInt.CMS_FEED_DRIVER:
                case PMConfigConstants.driverTypesInt.VIDEO_FEED_DRIVER:
                case PMConfigConstants.driverTypesInt.GALLERY_FEED_DRIVER:
                    sectionView = PMViewBuilder.buildEditorialSectionView(
                            true, _activity, section);
                    break;

                case PMConfigConstants.driverTypesInt.CONTAINER_DRIVER:
                    sectionView = PMViewBuilder.buildContainerSectionView(
                            true, _activity, section);
                    break;

                case PMConfigConstants.driverTypesInt.TWITTER_DRIVER:
                    sectionView = PMViewBuilder.buildTwitterSectionView(
                            true, _activity, section);
                    break;

                default:
                    PMLog.e("PMTabHostAdapter/SectionCallback: Invalid driver type! -> " + section.getHref());
                    sectionView = LayoutInflater.from(_activity).inflate(
                            R.layout.content_not_available, null);
                    break;
            }

            if (sectionView != null) 
            {
                _tabContent.addView(sectionView, 
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.FILL_PARENT,
                                LinearLayout.LayoutParams.FILL_PARENT));
                
                // Reloads at most once per timer period. For example, a tab loaded at 0 s and
                // reselected at 30 s just shows its view. A reselection after the task has fired
                // reloads it and rearms the timer.
                Boolean refreshSection = _needsRefreshFlags.get(section.getId());
                if ((refreshSection != null) && (refreshSection == true)) 
                {
                    _sectionRefreshTimer.schedule(new RefreshTimerTask(section.getId()),
                            PMConstants.times.ONE_MINUTE);
                    // Cleared before refreshSection, so another selection of this tab before the
                    // timer fires does not start a second reload.
                    _needsRefreshFlags.put(section.getId(), false);
                    
                    refreshSection(false, section, _tabContent, _currentTabIndex);
                }
            } 
            else 
            {
                _tabContent.addView(LayoutInflater.from(_activity).inflate(
                        R.layout.content_not_available, null));
            }
        } 
        else 
        {
            // Without content, the loading layout fills the frame until SectionCallback replaces
            // it.
            View loadingLayout = _inflater.inflate(R.layout.loading_layout, null);
            
            _tabContent.addView(loadingLayout, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT));
        
            // The timer starts with the first load, so the flag turns true after the delay and the
            // next selection after that reloads.
            _sectionRefreshTimer.schedule(new RefreshTimerTask(section.getId()),
                     PMConstants.times.ONE_MINUTE);
            
            section.loadSection(_activity, new SectionCallback(_tabContent, section, 
                    false, tabIndex));
        }

        _previousTab = (PMTabButton) tabButton;
    }

    /**
     * Receives the result of one section load and fills the given frame; position ties it to the
     * tab that started the load.
     */
    public class SectionCallback implements EditorialCallback 
    {
        private FrameLayout _layout;

        private PMSection _section;

        private boolean _manualRefresh;

        private int _position;

        private boolean _isSubTabs = false;

        public SectionCallback(FrameLayout layout, PMSection section,
                boolean manualRefresh, int position) {
            _layout = layout;
            _section = section;
            _manualRefresh = manualRefresh;
            _position = position;

            if (_section.getDriver().getType().equals("ContainerDriver")
                    && _section.getDriver().getLayout().equals("tabs")) {
                _isSubTabs = true;
            }
        }

        @Override
        public void onSuccessfulDownload(String resourceUrl) 
        {
            // A result for a tab that is no longer shown is dropped, and the frame keeps whatever
            // that tab now shows.
            if (_currentTabIndex == _position) 
            {
                int driverRef = PMConfigConstants.driverTypesRefs.get(_section.getDriver().getType());

                View sectionView = null;
                switch (driverRef) 
                {
                    case PMConfigConstants.driverTypesInt.ARTICLE_FEED_DRIVER:
                    case PMConfigConstants.driverTypesInt.CMS_FEED_DRIVER:
                    case PMConfigConstants.driverTypesInt.VIDEO_FEED_DRIVER:
                    case PMConfigConstants.driverTypesInt.GALLERY_FEED_DRIVER:
                        // Marking the section as having content makes later selections build the
                        // view directly instead of loading.
                        _section.setHasContent(true);
                        sectionView = PMViewBuilder.buildEditorialSectionView(
                                _manualRefresh, _activity, _section);
                        break;

                    case PMConfigConstants.driverTypesInt.CONTAINER_DRIVER:
                        _section.setHasContent(true);
                        sectionView = PMViewBuilder.buildContainerSectionView(
                                _manualRefresh, _activity, _section);
                        break;

                    case PMConfigConstants.driverTypesInt.TWITTER_DRIVER:
                        _section.setHasContent(true);
                        sectionView = PMViewBuilder.buildTwitterSectionView(
                                _manualRefresh, _activity, _section);
                        break;
                    
                    case PMConfigConstants.driverTypesInt.LINK_DRIVER:
                        sectionView = PMViewBuilder.buildLinkSectionView(
                                _activity, _section);
                        break;

                    // An unknown type logs and returns, leaving the frame as it was, loading
                    // layout included.
                    default:
                        PMLog.e("PMTabHostAdapter/SectionCallback: Error in parsing section " + _section.getHref());
                        return;
                }

                if (sectionView != null) 
                {
                    _layout.removeAllViews();
                    _layout.addView(sectionView,
                            new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.FILL_PARENT,
                                    LinearLayout.LayoutParams.FILL_PARENT));

                    // Only loads started by refreshSection set _refresh. For a tabbed container
                    // the indicator is left to the nested bar, whose own refresh shows and hides
                    // it.
                    if (_refresh) 
                    {
                        if (!_isSubTabs) 
                        {
                            ProgressBar loadingIndicator = (ProgressBar) 
                                _activity.findViewById(R.id.loading_indicator);
                            loadingIndicator.setVisibility(View.GONE);
                        }
                        
                        _startTime = System.currentTimeMillis();
                        _refresh = false;
                    }
                } 
                else 
                {
                    // A builder that returns null gets the content-not-available layout, and the
                    // indicator is hidden whatever started the load.
                    ProgressBar loadingIndicator = (ProgressBar) 
                        _activity.findViewById(R.id.loading_indicator);
                    loadingIndicator.setVisibility(View.GONE);

                    _layout.removeAllViews();
                    _layout.addView(LayoutInflater.from(_activity).inflate(
                        R.layout.content_not_available, null));
                    
                    _refresh = false;
                }

                _manualRefresh = false;
            }
        }

        /**
         * Runs whether or not the tab is still current. Existing content is kept, and the
         * placeholder is shown only when there was nothing to show and the tab is still current.
         */
        @Override
        public void onFailedDownload(String resourceUrl) {
            PMLog.e("PMTabHostAdapter/SectionCallback: Error in fetching section " + _section.getHref());

            ProgressBar loadingIndicator = (ProgressBar)_activity.findViewById(R.id.loading_indicator);
            loadingIndicator.setVisibility(View.GONE);

            if (!_section.hasContent() && _currentTabIndex == _position) 
            {
                _layout.removeAllViews();
                _layout.addView(LayoutInflater.from(_activity).inflate(
                        R.layout.content_not_available, null));
            }

            _refresh = false;
            _manualRefresh = false;

            _activity.showNetworkErrorDialog();
        }
    }

    public PMSection getCurrentSection() {
        return _sectionModels.get(_currentTabIndex);
    }

    public void refreshCurrentSection(boolean manualRefresh) {
        refreshSection(manualRefresh, _sectionModels.get(_currentTabIndex),
                _tabContent, _currentTabIndex);
    }

    /**
     * Reloads one section into its frame; the manual flag reaches the view builder through
     * SectionCallback.
     */
    public void refreshSection(boolean manualRefresh, PMSection section,
            FrameLayout layout, int position) 
    {
        PMLog.v("PMTabHostAdapter/refreshSection: Refreshing content for section -> " + section.getHref());

        PMDriver driver = section.getDriver();

        if (driver.getType().equals("ContainerDriver")
                && driver.getLayout().equals("tabs")) 
        {
            // Expects the frame's first child to be the nested bar, or the cast throws. The nested
            // bar then refreshes its own current tab, recursing down the levels.
            PMTabButtonBar subTabs = (PMTabButtonBar) layout.getChildAt(0);
            subTabs.refreshCurrentSection(manualRefresh);
        } 
        else 
        {
            if (manualRefresh) 
            {
                // A manual refresh ends the span kept in PMHomeActivity's static start time and
                // starts a new one.
                PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeRootNavEndEvent(PMHomeActivity._analyticsStartTime, section.getId()));
                PMHomeActivity._analyticsStartTime = System.currentTimeMillis();
            }
            
            _refresh = true;
            
            ProgressBar loadingIndicator = (ProgressBar) _activity.findViewById(R.id.loading_indicator);
            loadingIndicator.setVisibility(View.VISIBLE);
            
            section.loadSection(_activity, new SectionCallback(layout, section,
                    manualRefresh, position));
        }
    }

    /**
     * A bar leaves the window only when it is discarded, so its refresh timer thread ends with it.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        _sectionRefreshTimer.cancel();
    }

    public void refreshAds() {
        PMSection section = _sectionModels.get(_currentTabIndex);
        section.refreshAds();
    }

    /**
     * Runs on the timer's background thread and only flips a flag. No view is touched there, and
     * the reload waits for the next selection of that section's tab.
     */
    public class RefreshTimerTask extends TimerTask 
    {
        private int _sectionId;

        public RefreshTimerTask(int sectionId) {
            _sectionId = sectionId;
        }

        @Override
        public void run() {
            _needsRefreshFlags.put(_sectionId, true);
        }
    }
}
