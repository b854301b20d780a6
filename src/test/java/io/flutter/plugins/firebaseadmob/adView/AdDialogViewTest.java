/*
 * Checks AdDialogView through its factory under Robolectric. It looks at what each view sends on
 * its channel, the text it shows, reuse through AdCacheLoader with its hour limit, and what
 * dispose destroys. create() passes the unit id, isReuse and adKey, and show() attaches the view
 * and idles the main looper so pending load callbacks run.
 */
package io.flutter.plugins.firebaseadmob.adView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;

import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugins.firebaseadmob.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdDialogViewTest {

  private static final String VALID_UNIT = "ca-app-pub-1234567890/987654";

  private Activity activity;
  private AdDialogViewFactory factory;

  /** What the host received on the views' channels: "channel method". */
  private final List<String> sent = new ArrayList<>();

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    // The messenger only records channel and message, so the tests compare the exact sequence that
    // was sent.
    factory = new AdDialogViewFactory(activity, (channel, method, arguments) -> sent.add(channel + " " + method));
  }

  private PlatformView create(int viewId, String adUnitId, Boolean isReuse, String adKey) {
    Map<String, Object> params = new HashMap<>();
    params.put("adUnitId", adUnitId);
    // Options the test leaves out are stored as null values, not left out of the map.
    params.put("isReuse", isReuse);
    params.put("adKey", adKey);
    return factory.create(activity, viewId, params);
  }

  /** Attaches the view as the host does and lets the main looper run. */
  private void show(PlatformView view) {
    activity.setContentView(view.getView());
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String text(PlatformView view, int id) {
    return ((TextView) view.getView().findViewById(id)).getText().toString();
  }

  private static NativeAd adOf(PlatformView view) throws ReflectiveOperationException {
    // The ad is read from AdDialogView's private nativeAd field by reflection.
    Field field = AdDialogView.class.getDeclaredField("nativeAd");
    field.setAccessible(true);
    return (NativeAd) field.get(view);
  }

  @Test
  public void validUnitShowsTheAdAndReportsLoaded() {
    PlatformView view = create(1, VALID_UNIT, null, null);
    show(view);
    // The channel name ends in the view id, so each view's messages can be told apart.
    assertEquals(Arrays.asList("plugins.flutter.io/firebase_admob_1 loaded"), sent);
    assertEquals("Test ad", text(view, R.id.tv_ad));
    assertEquals("Install >>", text(view, R.id.tv_detail));
  }

  @Test
  public void invalidUnitReportsLoadError() {
    PlatformView view = create(2, "not-an-ad-unit", null, null);
    show(view);
    assertEquals(Arrays.asList("plugins.flutter.io/firebase_admob_2 loadError"), sent);
    // A failed load leaves the headline view empty.
    assertEquals("", text(view, R.id.tv_ad));
  }

  @Test
  public void reusedAdIsKeptAndShownAgainWithoutLoading() {
    PlatformView first = create(3, VALID_UNIT, true, "reuse");
    show(first);
    // Disposing the reused view must leave its ad in the cache for the next view.
    first.dispose();

    // A load answers only once the looper runs, so text present at once came from the cache.
    PlatformView second = create(4, VALID_UNIT, true, "reuse");
    assertEquals("Test ad", text(second, R.id.tv_ad));
    show(second);
    // The second view still reports loaded, even though its ad came from the cache.
    assertEquals(Arrays.asList("plugins.flutter.io/firebase_admob_3 loaded", "plugins.flutter.io/firebase_admob_4 loaded"), sent);
  }

  @Test
  public void keptAdExpiresAfterAnHour() {
    show(create(5, VALID_UNIT, true, "expire"));
    // Idling for 61 minutes moves SystemClock.elapsedRealtime past AdCacheLoader's one-hour limit.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));

    PlatformView later = create(6, VALID_UNIT, true, "expire");
    // Empty text before the looper runs shows the expired entry was not used.
    assertEquals("", text(later, R.id.tv_ad));
    show(later);
    // After idling, the view's own new load fills in the text.
    assertEquals("Test ad", text(later, R.id.tv_ad));
  }

  @Test
  public void disposeDestroysOnlyAnAdThatIsNotReused() throws ReflectiveOperationException {
    PlatformView single = create(7, VALID_UNIT, false, "single");
    PlatformView reused = create(8, VALID_UNIT, true, "kept");
    show(single);
    show(reused);
    single.dispose();
    reused.dispose();
    // A null headline is taken as the sign that the single-use ad was destroyed, while the reused
    // ad keeps its data.
    assertNull(adOf(single).getHeadline());
    assertNotNull(adOf(reused).getHeadline());
  }
}
