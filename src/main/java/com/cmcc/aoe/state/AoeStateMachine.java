/*
 * Owns the single live AoeState and tells registered observers when its service or socket state
 * changes. Each setter takes the state object's own monitor, compares with the current value and
 * returns without notifying if nothing changed; otherwise it updates, and the socket setters also
 * append to the history. The setter then calls notifyObservers after releasing the lock. Each
 * notification starts one NotifyTask thread per observer with its own copy, chained to that
 * observer's previous task. stopSending, stopRetrying, start and reset change flags or the service
 * state and notify no one.
 */
package com.cmcc.aoe.state;

import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.watchdog.ThreadRecord;
import com.cmcc.aoe.watchdog.ThreadWatchDog;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class AoeStateMachine {
    
	public interface StateObserver {
		void onStateChanged(AoeState state);
	} 

    private AoeState state = null;
    private boolean started = true; 
    private Vector <StateObserver> observers = new Vector<StateObserver>();
    /**
     * Cleared by reset and appended to by both socket setters, never by setServiceState.
     */
    private Vector<AoeState> changeHistory;
    /** Each observer's latest delivery, which its next one waits for. */
    private final Map<StateObserver, NotifyTask> lastTasks = new HashMap<StateObserver, NotifyTask>();

    /**
     * Starts with the service not running, the socket disconnected for an unknown reason, sending
     * on, retrying off and no category.
     */
    public AoeStateMachine() {
        state = new AoeState(AoiDnsEvent.AOE_SERVICE_NOT_RUNNED, 
           SocketState.AOE_SOCK_DISCONNECTED,
           DisconnectReason.AOE_SOCK_UNKNOWN, 
           true, false,
           AoeState.StateCategory.ENone);
        changeHistory = new Vector<AoeState>(); 
        Log.init(null,true);
    }

    public int getObserverCount() {
        synchronized (observers) {
			return observers.size();
		}
    }

    public void clearObservers() {
        synchronized (observers) {
            observers.clear();
		} 
    }

    public void addObserver(StateObserver observer) {
        synchronized (observers) {
			observers.add(observer);
		}
    }

    public void removeObserver(StateObserver observer) {
        synchronized (observers) {
			observers.remove(observer);
		}
    }

    /**
     * Locks state before observers, the same order as the setters. Each observer gets its own copy
     * on its own thread, so a slow observer cannot block the others or the caller. Delivery order
     * across observers is not fixed; one observer gets its copies in the order they were made.
     */
    private void notifyObservers() {
        synchronized(state) {
            synchronized(observers) {
                for (int i = 0; i < observers.size(); i++) {
                    StateObserver observer = observers.get(i);
                    // The copy is made while the state lock is held, so no setter can run partway
                    // through it. Storing the task in lastTasks makes it the one the next
                    // notification to this observer waits on.
                    NotifyTask task = new NotifyTask(new AoeState(state), observer, lastTasks.get(observer));
                    lastTasks.put(observer, task);
                    task.start();
                }
            }
        }
    }

    public void setServiceState(AoiDnsEvent serviceState) { 
        synchronized(state) {
            if (state.getServiceState() == serviceState) {
                return;
            } 
            state.setServiceState(serviceState);
        }
        notifyObservers(); 
    } 

    public void stopSending() {
        synchronized(state) {
            state.setSendEnabled(false);
        }
    }

    public void stopRetrying() {
        synchronized(state) {
            state.setRetryEnabled(false);
        }
    }

    /**
     * Enables sending and retrying again after a reset.
     */
    public void start() {
        synchronized(state) {
            state.setSendEnabled(true);
            state.setRetryEnabled(true);
        }
    }

    public void reset() {
        stopSending();
        stopRetrying();
        // Sets the field on AoeState directly rather than through this class's setServiceState, so
        // there is no equality check and no notification; the socket state is left as it was.
        synchronized(state) {
			state.setServiceState(AoiDnsEvent.AOE_SERVICE_NOT_RUNNED);
			synchronized(changeHistory) {
				changeHistory.clear();
			}
        }
    }

    /**
     * Returns the live object, not a copy: setters called on it bypass this machine's checks,
     * history and notification.
     */
    public AoeState getState() {
        AoeState ret = null;
        synchronized(state) {
            ret = state;
        }
		return ret;
    }

    public void setSocketState(SocketState socketState) {
        synchronized(state) {
            if (state.getSocketState() == socketState) {
                return;
            }
            state.setSocketState(socketState);
            synchronized(changeHistory) {
                changeHistory.add(state);
            }
        }
        notifyObservers();
    }

    public void setSocketStateWithReason(SocketState socketState,
			DisconnectReason disconnectReason) {
        synchronized(state) {
            Log.showTestInfo("AoeStateMachine","socketState = " + state.getSocketState() + "  ,disconnectReason = " + state.getDisconnectReason());
            // Both must match to skip. For example, from DISCONNECTED with AOE_SOCK_UNKNOWN, a
            // call with DISCONNECTED and AOE_SOCK_IO_EXCEPTION passes, keeps the socket state,
            // stores the new reason and notifies.
            if (state.getSocketState() == socketState && state.getDisconnectReason() == disconnectReason) {
                return;
            }
            state.setSocketState(socketState);
            // A reason is kept only while disconnected; any other socket state clears it to null.
            if (socketState == SocketState.AOE_SOCK_DISCONNECTED) {
                state.setDisconnectReason(disconnectReason);
            } else {
                state.setDisconnectReason(null);
            }
            synchronized(changeHistory) {
                changeHistory.add(state);
            }
        }
        Log.showTestInfo("AoeStateMachine","LastChangedStateCategory = " + state.getCategory());
        notifyObservers();
	}

    private class NotifyTask extends Thread {
        AoeState state = null;
        StateObserver observer = null;
        NotifyTask previous;

        public NotifyTask(AoeState state, StateObserver observer, NotifyTask previous) {
            this.state = state;
            this.observer = observer;
            this.previous = previous;
        }

        @Override
        public void run() {
            // Registered with no time limit, so the watchdog never treats a slow delivery as
            // expired and drops the record once the thread ends.
            ThreadWatchDog.registerThread(this, ThreadRecord.ThreadKind.EStatusMachineChecker);
            try {
                // Waits for this observer's previous delivery to finish; if interrupted meanwhile,
                // this change is never delivered to this observer.
                if (previous != null) {
                    previous.join();
                }
            } catch (InterruptedException e) {
                return;
            }
            // Dropping the reference keeps finished tasks from each holding the one before them.
            previous = null;
            Log.showTestInfo("AoeStateMachine","statechange start Observer"+" ,changedState" + state.getServiceState() + "," + state.getSocketState());
            if (observer != null && state != null) {
                observer.onStateChanged(state);
            }
        }
    }
}
