package com.renteNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The screen Audio593818, driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio593818Test {
  private Device device;
  private ActivityController<Audio593818> controller;
  private Audio593818 screen;

  @Before
  public void launch() throws Exception {
    device = new Device();
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(device.app, Audio593818.class.getName());
    controller = Robolectric.buildActivity(Audio593818.class, launcher).setup();
    screen = controller.get();
    device.runUntil(() -> ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter() != null
        && ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount() == 5);
  }

  @After
  public void tearDown() {
    device.stop();
  }

  @Test
  public void itStartsAsALauncherEntryAndShowsItsTitledPlaylist() {
    assertEquals("Audio 593818", screen.getTitle().toString());
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    assertEquals(5, list.getAdapter().getItemCount());
    list.measure(0, 0);
    list.layout(0, 0, 480, 800);
    assertEquals("Tone A4", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
  }
}
