/*
 * Robolectric tests of two team features, run against local stub servers after signing in a rider.
 * In the first, a second rider creates a workout event; the signed-in rider joins it, the two
 * exchange live data first in the waiting room and then in the ride, and the member list shows
 * both. In the second, the other rider uploads a FIT ride to a running route event, and a long
 * press on that member fetches the ride and starts a ride against it. The members and posted
 * helpers read the app's lists and the stub server's held data, and the tests poll them with
 * Riders.await.
 */
package com.belleria.workoutplus.teamride;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import com.belleria.workoutplus.LocalService;
import com.belleria.workoutplus.data.Participant;
import com.belleria.workoutplus.event.ChallengeRouteActivity;
import com.garmin.fit.DateTime;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Fit;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import org.robolectric.shadows.ShadowActivity;
import java.util.Date;

import com.belleria.host.Services;
import com.belleria.host.device.FtmsTrainer;
import com.belleria.sportmanager.datamanager.team.route.EventMemberData;
import com.belleria.stubs.server.LocalServers;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.event.EventDetailActivity;
import com.belleria.workoutplus.event.Riders;
import com.belleria.workoutplus.event.WaitingRoomFragment;
import com.belleria.workoutplus.go.GoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TeamRideTest {

    /**
     * A joined workout event ridden as a team: the waiting room lists the members with the data they post, the
     * ride posts the rider's data and shows the other member's, and the member list shows both.
     */
    @Test
    public void teamRideExchangesLiveMemberData() throws Exception {
        LocalServers.start();
        Services.host();
        Riders.signIn();
        final Application app = RuntimeEnvironment.getApplication();
        // Riders.signIn must have stored the user id under this key; otherwise
        // Long.parseLong(null) throws NumberFormatException and the test stops here.
        final long me = Long.parseLong(app.getSharedPreferences("PartyDetail", Context.MODE_PRIVATE).getString("Belleria_UserId", null));
        FtmsTrainer trainer = Riders.trainer();

        String other = Riders.rider();
        // The event starts 12000 ms from now and ends 3600 × 1000 ms (one hour) after that start.
        long start = System.currentTimeMillis() + 12000;
        final String id = Riders.createEvent(other, "workout", "Team " + UUID.randomUUID(), start, start + 3600 * 1000L,
                new File("stubs/data/plans/101.json")).getString("id");
        // This is the userId of the first participant that the other rider sees. Later checks look
        // for this member id in the app's lists.
        final long them = Riders.rest("GET", "/events/" + id + "/participants", other, null).getJSONArray("data").getJSONObject(0).getLong("userId");
        final EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class,
                new Intent(app, EventDetailActivity.class).putExtra("qrcodeString", Riders.qrCode(other, id))).setup().get();
        // Passing member -1 makes members check only the size, so this waits for the single member
        // who is there before the join.
        assertTrue(Riders.await(members(detail.mMemberDataList, 1, -1, 0), 10000));
        detail.findViewById(R.id.btnJoin).performClick();
        // After Join, the list must hold both riders and Go must be enabled before the test can
        // ride.
        assertTrue(Riders.await(new Callable<Boolean>() {
            public Boolean call() {
                return detail.mMemberDataList.size() == 2 && detail.findViewById(R.id.btnGo).isEnabled();
            }
        }, 10000));

        // The other rider's "prepare" data has power 150, and the waiting-room check below looks
        // for that same value on member them.
        Riders.rest("POST", "/events/" + id + "/userData", other, "{\"data\":{\"prepare\":{\"power\":150,\"speedKMH\":30,"
                + "\"cadence\":88,\"heartRate\":120,\"distance\":0}}}");
        trainer.start(1000);
        detail.findViewById(R.id.btnGo).performClick();
        // Pressing Go only records the started intent, so the test builds GoActivity from it
        // itself. The intent must ask for the Team ride mode.
        Intent team = shadowOf(detail).getNextStartedActivity();
        assertEquals(GoActivity.RideMode.Team.name(), team.getStringExtra("RideMode"));
        ActivityController<GoActivity> controller = Robolectric.buildActivity(GoActivity.class, team).setup();
        final GoActivity ride = controller.get();
        assertTrue(Riders.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The fragment is looked up by tag on every poll and is null until it has been
                // added, which is why the null guard comes first.
                WaitingRoomFragment room = (WaitingRoomFragment) ride.getSupportFragmentManager().findFragmentByTag("WaitingRoom");
                // This passes only when both directions work: the room shows them at power 150,
                // and the stub server holds this rider's own "prepare" post.
                return room != null && members(room.mMemberDataList, 2, them, 150).call() && posted(id, me, "prepare") != null;
            }
        }, 10000));

        // The "competition" phase carries power 210, so a list still showing 150 would keep the
        // check below failing.
        Riders.rest("POST", "/events/" + id + "/userData", other, "{\"data\":{\"competition\":{\"power\":210,\"speedKMH\":33,"
                + "\"cadence\":92,\"heartRate\":140,\"distance\":120}}}");
        // The ride's own member list is checked here, not the waiting room's, and the timeout is
        // 20000 ms rather than 10000.
        assertTrue(Riders.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return members(ride.mMemberDataList, 2, them, 210).call() && posted(id, me, "competition") != null;
            }
        }, 20000));
        // the waiting room's exchange ended with it
        String prepared = posted(id, me, "prepare");
        // The callable never returns true, so this await just lets the app run for the full 2500
        // ms.
        Riders.await(new Callable<Boolean>() {
            public Boolean call() {
                return false;
            }
        }, 2500);
        // The prepare data held by the server must be the same string after the wait as before it.
        assertEquals(prepared, posted(id, me, "prepare"));

        // The team-member menu item shows TeamMemberFragment, and the fragment is then found by
        // its TAG after the app settles for 1500 ms.
        shadowOf(ride).clickMenuItem(R.id.action_teammember);
        Services.settle(1500);
        TeamMemberFragment list = (TeamMemberFragment) ride.getSupportFragmentManager().findFragmentByTag(TeamMemberFragment.TAG);
        // The list's adapter must hold both riders.
        assertEquals(2, ((ListView) list.getView().findViewById(R.id.list)).getAdapter().getCount());
        // The ride is taken through pause, stop and destroy before the trainer is taken out of
        // range.
        controller.pause().stop().destroy();
        trainer.outOfRange();
    }

    /**
     * Challenging a member: a running route event whose other member has uploaded a ride; a long press on that
     * member in the event's member list fetches the ride (ChallengeRouteActivity) and starts a ride against it.
     */
    @Test
    public void memberChallengeRidesAgainstTheirRecord() throws Exception {
        LocalServers.start();
        Services.host();
        Riders.signIn();
        Application app = RuntimeEnvironment.getApplication();
        String other = Riders.rider();
        long now = System.currentTimeMillis();
        // The event started 60000 ms ago and runs for an hour from now, so it is already running
        // when the detail screen opens.
        String id = Riders.createEvent(other, "route", "Chase " + UUID.randomUUID(), now - 60000, now + 3600 * 1000L,
                new File("stubs/data/routes/R-3001.json")).getString("id");
        // The other rider posts the FIT file from ride(app) together with form fields describing
        // that activity.
        Riders.post("/events/" + id + "/belleriaActivity", other, ride(app), "name", "Chase", "privacy", "p",
                "finishDatetime", Riders.time(now), "completionRate", "100", "movingTime", "20", "avgSpeed", "20", "powerWeightRatio", "-1");

        final EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class,
                new Intent(app, EventDetailActivity.class).putExtra("qrcodeString", Riders.qrCode(other, id))).setup().get();
        // Only the other rider is a member here, and Go must be enabled.
        assertTrue(Riders.await(new Callable<Boolean>() {
            public Boolean call() {
                return detail.mMemberDataList.size() == 1 && detail.findViewById(R.id.btnGo).isEnabled();
            }
        }, 10000));
        Services.settle(1500);
        // The member list sits inside memberContainer, and its first row must be a Participant.
        ListView members = (ListView) detail.findViewById(R.id.memberContainer).findViewById(R.id.list);
        assertTrue(members.getAdapter().getItem(0) instanceof Participant);
        // The long-press listener is called directly with position 0 and no row view.
        members.getOnItemLongClickListener().onItemLongClick(members, null, 0, 0);
        // The long press starts ChallengeRouteActivity for a result, and that result is later
        // handed back to the detail screen.
        ShadowActivity.IntentForResult fetch = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(ChallengeRouteActivity.class.getName(), fetch.intent.getComponent().getClassName());

        final ChallengeRouteActivity challenge = Robolectric.buildActivity(ChallengeRouteActivity.class, fetch.intent).setup().get();
        // This waits until the fetch screen shows the success hint for getting the FIT file.
        assertTrue(Riders.await(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) challenge.findViewById(R.id.tvText)).getText().toString()
                        .equals(challenge.getString(R.string.hint_get_fit_success));
            }
        }, 10000));
        challenge.findViewById(R.id.btnOK).performClick();
        // The challenge screen's result code and intent are delivered to the detail screen for the
        // same request, as Android would do when that screen finishes.
        shadowOf(detail).receiveResult(fetch.intent, shadowOf(challenge).getResultCode(), shadowOf(challenge).getResultIntent());
        // On that result, the detail screen starts GoActivity in challenge mode for this event;
        // the extras checked are the event id and the type "EVENT".
        Intent rideAgainst = shadowOf(detail).getNextStartedActivity();
        assertEquals(GoActivity.class.getName(), rideAgainst.getComponent().getClassName());
        assertEquals(GoActivity.ChallengeMode.ON.name(), rideAgainst.getStringExtra("ChallengeMode"));
        assertEquals(id, rideAgainst.getStringExtra("_id"));
        assertEquals("EVENT", rideAgainst.getStringExtra("_type"));
        // Index 19 is the last of the 20 records, whose distance is 10 × 19 = 190 m, matching the
        // session total in ride.
        assertEquals(190f, LocalService.mChallengeRouteComputeData.m_DistanceList.get(19), 0.01f);
    }

    /** The other member's ride on the route: a FIT activity of 20 s, 10 m a second. */
    private static File ride(Application app) throws Exception {
        // The ride begins 30 s ago, so its 20 s of records end 10 s before now.
        long t0 = System.currentTimeMillis() - 30000;
        File file = new File(app.getCacheDir(), "chase.fit");
        FileEncoder encoder = new FileEncoder(file, Fit.ProtocolVersion.V2_0);
        FileIdMesg fileId = new FileIdMesg();
        fileId.setType(com.garmin.fit.File.ACTIVITY);
        fileId.setTimeCreated(new DateTime(new Date(t0)));
        encoder.write(fileId);
        for (int i = 0; i < 20; i++) {
            RecordMesg record = new RecordMesg();
            record.setTimestamp(new DateTime(new Date(t0 + i * 1000)));
            // FIT positions are semicircles, that is degrees × 2^31 / 180; latitude grows by
            // 0.00009° each second while longitude stays fixed.
            record.setPositionLat((int) ((25.033 + i * 0.00009) * Math.pow(2, 31) / 180));
            record.setPositionLong((int) (121.52 * Math.pow(2, 31) / 180));
            // Distances run 0, 10, …, 190 m, one value a second.
            record.setDistance(10f * i);
            record.setPower(180);
            encoder.write(record);
        }
        SessionMesg session = new SessionMesg();
        session.setStartTime(new DateTime(new Date(t0)));
        session.setTimestamp(new DateTime(new Date(t0 + 20000)));
        session.setTotalTimerTime(20f);
        // The total distance of 190 m equals the last record's distance, and the timer time of 20
        // s covers the 20 records.
        session.setTotalDistance(190f);
        encoder.write(session);
        encoder.close();
        return file;
    }

    /** The list holds count members, one of them the given member with the given power (none: -1). */
    private static Callable<Boolean> members(final List<Object> list, final int count, final long member, final int power) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // A member of -1 starts found at true, so only the size is checked.
                boolean found = member == -1;
                // The loop walks an array copy of the list rather than the list itself.
                for (Object o : list.toArray()) {
                    // An entry matches only if it is an EventMemberData with both the member id
                    // and the power; entries of any other type are skipped.
                    found |= o instanceof EventMemberData && ((EventMemberData) o).memberID == member && ((EventMemberData) o).power == power;
                }
                // The size must be exactly count, so an extra or missing row fails the check even
                // when the member is found.
                return list.size() == count && found;
            }
        };
    }

    /** The rider's data of this phase the cloud holds for the event, or null. */
    private static String posted(String event, long user, String phase) {
        for (Map<String, Object> posted : LocalServers.held("userData").toArray(new Map[0])) {
            // Event values go through String.valueOf, so non-String or null values compare as
            // text. The user value is compared with equals against a boxed Long, so an entry
            // holding the user as an Integer would not match.
            if (String.valueOf(posted.get("event")).equals(event) && posted.get("user").equals(user) && posted.get("phase").equals(phase)) {
                // The data of the first matching entry is returned, or null if no entry matches.
                return (String) posted.get("data");
            }
        }
        return null;
    }
}
