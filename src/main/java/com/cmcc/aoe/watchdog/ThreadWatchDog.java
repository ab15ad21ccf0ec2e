/*
 * Watches registered threads from a daemon ticker that runs checkRecords about every ten seconds.
 * Each check first reports a failed state check if the state machine has no observers. It then
 * walks the records: it drops those whose thread has terminated or run past its limit, and passes
 * those with an uncaught error to recoverThread before dropping them. Recovery either marks the
 * gateway socket disconnected or calls the service through the callbacks given to start, which are
 * read and called only under lock.
 */
package com.cmcc.aoe.watchdog;

import com.cmcc.aoe.state.AoiStateManager;
import com.cmcc.aoe.state.DisconnectReason;
import com.cmcc.aoe.state.SocketState;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.watchdog.ThreadRecord.ThreadKind;

import java.util.Vector;

public class ThreadWatchDog {
	private static ServiceCallbacks serviceCallbacks;
	private static Vector<ThreadRecord> records = new Vector<ThreadRecord>();
	private static Object lock = new Object();
	private static WatchDogTicker ticker = null;

	public interface ServiceCallbacks {
		void resetStateMachine();

		void onHeartbeatStuck();

		void onStateCheckFailed();
	}

	public static ThreadRecord registerThread(Thread t, ThreadKind kind) {
		synchronized (records) {
			ThreadRecord rec = null;
			rec = new ThreadRecord(t, kind, -1);
			records.add(rec);
			return rec;
		}
	}

	/**
	 * Gateway connection, info and passkey threads mark the socket disconnected with an IO error,
	 * which notifies state observers. The sender asks for a state machine reset and the heartbeat
	 * reports itself stuck; checker kinds need nothing.
	 */
	private static void recoverThread(ThreadRecord rec) {
		if (rec.kind == ThreadKind.EAoiGwConnection) {
			AoiStateManager.stateMachine.setSocketStateWithReason(
					SocketState.AOE_SOCK_DISCONNECTED,
					DisconnectReason.AOE_SOCK_IO_EXCEPTION);
		} else if (rec.kind == ThreadKind.EAoiGwInfoGetter) {
			AoiStateManager.stateMachine.setSocketStateWithReason(
					SocketState.AOE_SOCK_DISCONNECTED,
					DisconnectReason.AOE_SOCK_IO_EXCEPTION);
		} else if (rec.kind == ThreadKind.EAoiGwPasskeyGetter) {
			AoiStateManager.stateMachine.setSocketStateWithReason(
					SocketState.AOE_SOCK_DISCONNECTED,
					DisconnectReason.AOE_SOCK_IO_EXCEPTION);
		} else if (rec.kind == ThreadKind.EAoeUpMsgSender) {

			synchronized (lock) {
				if (serviceCallbacks != null) {
					serviceCallbacks.resetStateMachine();
				}
			}
		} else if (rec.kind == ThreadKind.EHeartBeater) {
			synchronized (lock) {
				if (serviceCallbacks != null) {
					serviceCallbacks.onHeartbeatStuck();
				}
			}
		} else if (rec.kind == ThreadKind.EStatusMachineChecker) {
			// checker threads are left alone
		} else if (rec.kind == ThreadKind.ETimeOutChecker) {
			// checker threads are left alone
		}
	}

	/**
	 * Replaces the callbacks and the ticker together under the lock. The old ticker only has its
	 * flag cleared, so it finishes its current one-second sleep before it exits.
	 */
	public static void start(ServiceCallbacks callbacks) {
		synchronized (lock) {
			ThreadWatchDog.serviceCallbacks = callbacks;
			if (ticker != null) {
				ticker.stopTicking();
			}
			ticker = new WatchDogTicker();
			ticker.setDaemon(true);
			ticker.start();
		}
	}

	private static void checkRecords() {

		if (AoiStateManager.stateMachine.getObserverCount() < 1) {
			synchronized (lock) {
				if (serviceCallbacks != null) {
					serviceCallbacks.onStateCheckFailed();
				} 
			}
		} 

		int count;
		synchronized (records) {
			count = records.size();
		}
		// count is read once, and registerThread only appends, so entries below count keep their
		// indices; records added meanwhile wait for the next pass.
		for (int i = 0; i < count; i++) {
			ThreadRecord rec;
			synchronized (records) {
				rec = records.get(i);
			}

			if (rec.thread.getState() == Thread.State.TERMINATED) {
				synchronized (records) {
					records.remove(i);
				}
				// Removal shifts later entries down by one, so i and count step back and the entry
				// now at this index is checked next.
				count--;
				i--;
				continue;
			}

			if (rec.isExpired()) {
				try {
					String message = "Thread tick expire: " + rec.kind;
					// If logging throws, onStateCheckFailed is called; the record is dropped
					// either way.
					Log.i("AoeWatchDog", message);
				} catch (Exception ex1) {
					synchronized (lock) {
						if (serviceCallbacks != null) {
							serviceCallbacks.onStateCheckFailed();
						} 
					}
				} finally {
					synchronized (records) {
						records.remove(i);
					}
					count--;
					i--;
				}
				continue;
			}

			if (rec.uncaughtError != null) {
				try {
					recoverThread(rec);
				} catch (Exception ex1) {
					synchronized (lock) {
						if (serviceCallbacks != null) {
							serviceCallbacks.onStateCheckFailed();
						} 
					}
				} finally {
					synchronized (records) {
						records.remove(i);
					}
					count--;
					i--;
				}
				continue;
			}
		}
	}

	private static class WatchDogTicker extends Thread {
		private boolean running = true;

		public void stopTicking() {
			synchronized (this) {
				running = false;
			}
		}

		@Override
		public void run() {
			boolean shouldStop = false;
			synchronized (this) {
				shouldStop = !running;
			}

			while (!shouldStop) {
				// Ten one-second sleeps instead of one long one let stopTicking take effect within
				// about a second; an interrupt only cuts the current step short.
				for (int i = 0; i < 10; i++) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// ignored
					}

					synchronized (this) {
						shouldStop = !running;
					}

					if (shouldStop) {
						break;
					}
				}

				if (!shouldStop) {
					try {
						// Exceptions are swallowed so that one failed check does not end the
						// ticker.
						checkRecords();
					} catch (Exception ex) {
						// ignored
					}
				}
			}
		}
	}
}
