/*
 * Robolectric tests of the registration state machine and its helpers, with each part driven
 * directly. The shared static AoiStateManager.stateMachine is set and observed, a released
 * StatusMachineChecker is fed states, and an AoiGwInfoGetter handler is given a crafted DNS
 * response. A TimeoutChecker thread also runs against the task table. setUp points Host at a
 * closed port before each test, and tearDown removes observers because the state machine is static
 * and outlives a single test.
 */
package com.cmcc.aoe.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.cmcc.aoe.Host;
import com.cmcc.aoe.db.AoeDbHelper;
import com.cmcc.aoe.db.AoeTask;
import com.cmcc.aoe.state.AoeState;
import com.cmcc.aoe.state.AoiDnsEvent;
import com.cmcc.aoe.state.AoiStateManager;
import com.synolor.gegw.aoi.protocol.RSP;
import com.synolor.gegw.aoi.protocol.factory.RegFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registration steps' rules: the order the checker hears states in, late states after release,
 * a DNS answer the gateway info can't be read from, and a timeout for a task since replaced.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusMachineCheckerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // a port with nothing listening: no step reaches a gateway
        try (ServerSocket closed = new ServerSocket(0)) {
            // Port 0 lets the system choose a free port; the try closes the socket right after
            // Host takes the number, so nothing is bound there afterwards.
            Host.reset(closed.getLocalPort());
        }
    }

    @After
    public void tearDown() {
        // Observers sit on the static state machine, so without this one test's lambda would go on
        // hearing the states of later tests.
        AoiStateManager.stateMachine.clearObservers();
    }

    @Test
    public void anObserverHearsQuickChangesInTheirOrder() throws Exception {
        // Copy-on-write because the polling loop below reads the size while the observer may be
        // adding to the list.
        List<AoiDnsEvent> heard = new CopyOnWriteArrayList<>();
        AoiStateManager.stateMachine.addObserver(state -> {
            try {
                // Only the first notification is delayed by 200 ms; if delivery did not keep
                // order, the second state would be recorded first and the assertion would fail.
                if (heard.isEmpty()) {
                    Thread.sleep(200);
                }
            } catch (InterruptedException e) {
                return;
            }
            heard.add(state.getServiceState());
        });
        AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.NETWORK_NOT_AVAILABLE);
        AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.NETWORK_AVAILABLE);
        // Polls at most 300 times 10 ms, about 3 s, stopping as soon as both states have arrived.
        for (int i = 0; i < 300 && heard.size() < 2; i++) {
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList(AoiDnsEvent.NETWORK_NOT_AVAILABLE, AoiDnsEvent.NETWORK_AVAILABLE), heard);
    }

    @Test
    public void aReleasedCheckerDropsLateStates() {
        StatusMachineChecker checker = new StatusMachineChecker(context);
        checker.release();
        for (AoiDnsEvent late : new AoiDnsEvent[] {AoiDnsEvent.AOI_DNS_REG_FAILED, AoiDnsEvent.AOI_GW_DATA_CONNECTION_OPEN}) {
            // Each late state starts from the machine's current state and changes only its service
            // state before going to the released checker.
            AoeState state = new AoeState(AoiStateManager.stateMachine.getState());
            state.setServiceState(late);
            checker.onStateChanged(state);
        }
        // The machine must still be at AOE_SERVICE_NOT_RUNNED, which shows that neither the
        // failure nor the open event got through after release.
        assertEquals(AoiDnsEvent.AOE_SERVICE_NOT_RUNNED, AoiStateManager.stateMachine.getState().getServiceState());
    }

    @Test
    public void aDnsAnswerWithoutItsSslPortFailsTheQuery() {
        // A DNS response built from the client request; its AOI value then gets an IP and a PORT
        // and nothing more.
        RSP answer = RegFactory.getClientToAoiDNS("4711", null).toResponse();
        answer.setAoi("IP=127.0.0.1;PORT=6500");
        // The handler's process is called directly with the crafted answer, so no socket is
        // involved.
        new AoiGwInfoGetter(null, context).messageHandler.process(answer);
        assertEquals(AoiDnsEvent.AOI_DNS_REG_FAILED, AoiStateManager.stateMachine.getState().getServiceState());
    }

    @Test
    public void aTimeoutForAReplacedTaskLeavesTheNewTaskAlone() throws Exception {
        AoeTask first = new AoeTask();
        first.setType("heart");
        // The first task expires 200 ms from now, so the checker's deadline passes after the
        // replacement below is already in the table.
        first.setDeadline(String.valueOf(System.currentTimeMillis() + 200));
        AoeDbHelper.getInstance(context).insertTask(first);
        TimeoutChecker checker = new TimeoutChecker(context);
        checker.setTask(first);
        checker.start();
        // The first task is deleted and a second task of the same type, with a 30 s deadline, is
        // inserted before the first deadline passes.
        AoeDbHelper.getInstance(context).deleteByType("heart");
        AoeTask second = new AoeTask();
        second.setType("heart");
        second.setDeadline(String.valueOf(System.currentTimeMillis() + 30000));
        AoeDbHelper.getInstance(context).insertTask(second);
        // Waits for the checker thread to end; the second task must still be in the table
        // afterwards.
        checker.join();
        assertNotNull(AoeDbHelper.getInstance(context).findTaskByType("heart"));
    }
}
