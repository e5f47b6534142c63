/*
 * Watches accessibility events for windows drawn over the foreground app and reports those coming
 * from apps the database marks as suspicious. handleEvent takes the source node's class name and
 * the event's package and, when the settings flag for that event type is on, passes them to
 * checkForOverlay together with the last package given to setCurrentForegroundApp. checkForOverlay
 * skips empty, own-app, trusted and target-owned candidates, records a loop event for a suspicious
 * one, keeps an OverlayState per offender in overlayStates and hands it to the notify service.
 */
package com.quavitec.intelligent.privacy.sentinel.engines;

import android.content.Context;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.quavitec.intelligent.privacy.sentinel.abstracts.IOverlayNotifyService;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppSentryDetectionEngines;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.UIEventType;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OffenderUILoopEvents;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayState;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DrawOnTopOverlayDetectionEngine
        extends AbstractDetectionEngine
{

    /**
     * This static TAG hides the inherited instance TAG, so code in this class that names TAG gets
     * this value.
     */
    public static final String TAG = "AppSentry.Engine";
    /**
     * A <code>ConcurrentHashMap</code> to store overlayStates
     */
    public final    ConcurrentHashMap<String, OverlayState> overlayStates       = new ConcurrentHashMap<>();
    /**
     * An {@link AtomicReference<String>} store foreground app package
     *
     * @see AtomicReference
     */
    public          AtomicReference<String>                 currentForegroundApp;
    /**
     * A fair read/write lock serializing overlay checks
     */
    public ReentrantReadWriteLock                           lock;

    /**
     * Default constructor for the DrawOnTopOverlayDetectionEngine engine
     *
     * @param context         Application context
     * @param databaseHelper  {@link AppSentryDatabaseHelper} database engine instance
     * @param overlayListener {@link IOverlayNotifyService} interface to callback on overlay detected
     */
    public DrawOnTopOverlayDetectionEngine(Context context, AppSentryDatabaseHelper databaseHelper, IOverlayNotifyService overlayListener)
    {
        // The superclass constructor already runs refreshSettings; the two fields below are set
        // only after it returns, so nothing reached from it may use them.
        super(context, databaseHelper, overlayListener);
        currentForegroundApp = new AtomicReference<>();
        // Fair mode grants the lock roughly in arrival order; only the write lock is taken in this
        // class, so overlay checks run strictly one at a time.
        lock = new ReentrantReadWriteLock(true);
    }

    /**
     * Check if the overlay is detected
     * Fill the OverlayState object with supplied attributes
     *
     * @param target  package of app under attack
     * @param typeOfEvent accessibility event type code
     * @param offenderClz candidate offenders: window class name and package of the event source
     */
    private void checkForOverlay(String target, int typeOfEvent, final String... offenderClz)
    {


        // Taken before the empty-target check so that the finally block always has a held lock to
        // release, including on the early return.
        lock.writeLock().lock();

        try
        {
            // Target is null until setCurrentForegroundApp has been called, and isEmpty treats
            // null as empty, so no check happens before a foreground app is known.
            if (TextUtils.isEmpty(target))
            {
                return;
            }

            OverlayState overlayState = new OverlayState();

            boolean foundOffender = false;
            // Candidates are tried in the order given, window class name first, then package; a
            // later candidate can overwrite the foundOffender value left by an earlier one.
            for (final String offender : offenderClz)
            {
                // An empty candidate, such as the empty class name handleEvent passes when the
                // node is missing, sets foundOffender but records no offender.
                if (TextUtils.isEmpty(offender))
                {
                    foundOffender = true;
                }
                else if (offender.startsWith(mContext.get()
                        .getApplicationContext()
                        .getPackageName()))
                {
                    // Windows of this app itself, matched by package prefix, are not reported.
                    foundOffender = true;
                }
                else if (belongsToTrustedApps(offender))
                {
                    foundOffender = true;
                }
                else if (foundOffender = !offender.startsWith(target))
                {
                    // Reached only when the candidate does not start with the target package: for
                    // target com.example.bank a candidate com.example.bank.widget leaves
                    // foundOffender false and is ignored, while any other name is checked against
                    // the suspicious list.
                    if (foundOffender = belongsToSuspiciousApps(offender))
                    {
                        overlayState.setOverlayDetectedForOffender(true);
                        overlayState.setOffender(offender);
                        overlayState.setTarget(target);
                        overlayState.setEventType(UIEventType.findByCode(typeOfEvent));


                        if (!TextUtils.isEmpty(offender) && !TextUtils.isEmpty(target))
                        {
                            try
                            {
                                final Dao<OverlayControlCenter, Integer> controlCenterDao =
                                        mDatabaseHelper.getOverlayControlCenterDao();

                                final Dao<OffenderUILoopEvents, Integer> offenderUILoopEventsDao =
                                        mDatabaseHelper.getOffenderUILoopEventsDao();

                                final QueryBuilder<OverlayControlCenter, Integer> controlCenterIntegerQueryBuilder =
                                        controlCenterDao.queryBuilder();
                                // Looks up the first control entry for the offender with the
                                // draw-on-top overlay type; without one no loop event is written,
                                // but the offender is still reported below.
                                final OverlayControlCenter overlayControlCenter =
                                        controlCenterIntegerQueryBuilder.where()
                                                .eq("packageName", offender)
                                                .and()
                                                .eq("overlayType", AppSentryDetectionEngines.SYSTEM_ALERT_WINDOW)
                                                .queryForFirst();

                                if (null != overlayControlCenter)
                                {
                                    final QueryBuilder<OffenderUILoopEvents, Integer> controlCenterQueryBuilder =
                                            offenderUILoopEventsDao.queryBuilder();
                                    // look up an existing event for this offender and target
                                    final OffenderUILoopEvents offenderUILoopEvent = controlCenterQueryBuilder.where()
                                            .eq("offenderPackage", offender)
                                            .and()
                                            .eq("targetPackage", target)
                                            .queryForFirst();


                                    final Calendar calendar = Calendar.getInstance();
                                    // One loop-event row is kept per offender and target pair: it
                                    // is created on first sight and otherwise updated with the
                                    // current outcome and time.
                                    if (null == offenderUILoopEvent)
                                    {

                                        final OffenderUILoopEvents uiLoopEvents = new OffenderUILoopEvents();
                                        uiLoopEvents.setOffenderPackage(offender);
                                        uiLoopEvents.setTargetPackage(target);
                                        uiLoopEvents.setEventType(UIEventType.findByCode(typeOfEvent));
                                        uiLoopEvents.setEventStatus(overlayControlCenter.getOutcome());
                                        uiLoopEvents.setTime(calendar.getTime());
                                        offenderUILoopEventsDao.create(uiLoopEvents);
                                    }
                                    else
                                    {
                                        offenderUILoopEvent.setEventStatus(overlayControlCenter.getOutcome());
                                        offenderUILoopEvent.setTime(calendar.getTime());
                                        offenderUILoopEventsDao.update(offenderUILoopEvent);
                                    }
                                }
                            }
                            catch (SQLException e)
                            {
                                // A database failure only prints the trace; the overlay state
                                // filled above is still stored and reported.
                                e.printStackTrace();
                            }
                        }
                        // The first suspicious candidate ends the loop, so when the class name is
                        // suspicious the package is never examined.
                        break;
                    }
                }
            }

            // The offender is filled only by the suspicious branch, so skipped candidates never
            // reach this block.
            if (foundOffender && !TextUtils.isEmpty(overlayState.getOffender()))
            {
                // get the last overlay for this offender
                OverlayState overlayStateOld = overlayStates.get(overlayState.getOffender());

                // When this offender was seen before, the old entry takes the new offender, target
                // and detection flag before copyProperties runs on the old and new states; the new
                // object then replaces it in the map.
                if (null != overlayStateOld)
                {
                    overlayStateOld.setOffender(overlayState.getOffender());
                    overlayStateOld.setTarget(overlayState.getTarget());
                    overlayStateOld.setOverlayDetectedForOffender(overlayState.isOverlayDetectedForOffender());
                    OverlayState.copyProperties(overlayStateOld, overlayState);
                }

                if (!TextUtils.isEmpty(overlayState.getOffender()))
                {
                    // Each stored state is tagged with the draw-on-top overlay type before it
                    // replaces any earlier entry for the same offender.
                    overlayState.setTypeOfOverlay(AppSentryDetectionEngines.SYSTEM_ALERT_WINDOW);
                    overlayStates.put(overlayState.getOffender(), overlayState);
                    // The listener runs while the write lock is held, so checks on other threads
                    // wait until it returns.
                    notifyService.processOverlayState(overlayState);
                }
            }
        }
        finally
        {
            // Released in finally so that early returns and exceptions from the database or the
            // listener do not leave the lock held.
            lock.writeLock()
                    .unlock();
        }

    }

    /**
     * Clear content of overlayStates hash map
     */
    @Override
    public void clear()
    {
        if (null != overlayStates)
        {
            overlayStates.clear();
        }
    }

    /**
     * Clear content of overlayStates hash map
     */
    @Override
    public void destroy()
    {
        if (null != overlayStates)
        {
            overlayStates.clear();
        }
    }

    /**
     * Main event handler
     *
     * @param aEvent the obtained {@link AccessibilityEvent} event
     */
    @Override
    public void handleEvent(final AccessibilityEvent aEvent)
    {
        if (aEvent == null)
        {
            return;
        }
        AccessibilityNodeInfo nodeInfo = null;
        try
        {
            nodeInfo = aEvent.getSource();

            // The source node can be null; the class name then becomes the empty string, which
            // checkForOverlay skips.
            String windowClz = (null != nodeInfo) && (nodeInfo.getClassName() != null) ?
                               nodeInfo.getClassName().toString() :
                               "";
            String windowPkg = aEvent.getPackageName() != null ?
                               aEvent.getPackageName().toString() :
                               "";

            // Each supported event type is checked only when its own settings flag is on, and
            // other types do nothing; settings is read as it stands, so refreshSettings must run
            // for changed preferences to apply.
            int eventType = aEvent.getEventType();
            if (eventType == AccessibilityEvent.TYPE_WINDOWS_CHANGED)
            {
                if (settings.isDetectOnTypeWindowsChanged())
                {
                    checkForOverlay(currentForegroundApp.get(), AccessibilityEvent.TYPE_WINDOWS_CHANGED, windowClz, windowPkg);
                }
            }
            else if (eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
            {
                if (settings.isDetectOnTypeWindowContentChanged())
                {
                    checkForOverlay(currentForegroundApp.get(), AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, windowClz, windowPkg);
                }
            }
            else if (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
            {
                if (settings.isDetectOnTypeWindowStateChanged())
                {
                    checkForOverlay(currentForegroundApp.get(), AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, windowClz, windowPkg);
                }
            }
            else if (eventType == AccessibilityEvent.TYPES_ALL_MASK)
            {
                // The all-types mask is compared with equality, so this branch runs only for an
                // event whose type value equals the whole mask.
                if (settings.isDetectOnWindowTypeAllMask())
                {
                    checkForOverlay(currentForegroundApp.get(), AccessibilityEvent.TYPES_ALL_MASK, windowClz, windowPkg);
                }
            }
        }
        catch (Throwable e)
        {
            // Any throwable from the checks is swallowed here after the node is recycled.
            if (null != nodeInfo)
            {
                nodeInfo.recycle();
            }
            return;
        }

        if (null == nodeInfo)
        {
            return;
        }
        nodeInfo.recycle();
    }

    /**
     * Set current known foreground app
     *
     * @param aForegroundApp foreground app package name
     */
    @Override
    public void setCurrentForegroundApp(String aForegroundApp)
    {
        // Only replaces the target for later checks; states already kept in overlayStates stay.
        currentForegroundApp.set(aForegroundApp);
    }

}
