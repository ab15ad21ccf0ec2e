/*
 * Keeps outgoing messages in a bounded FIFO of QueuedMessage, with every access made under the
 * Vector's own monitor. awaitMessage blocks until enqueue wakes it. peek reads the head without
 * removing it and dequeue removes it without returning it, so the two work as a pair. The other
 * methods look up or remove entries by request id, task type or app id.
 */
package com.cmcc.aoe.state;

import com.cmcc.aoe.config.Params;
import com.cmcc.aoe.db.AoeTask;
import com.cmcc.aoe.util.Log;

import java.util.Vector;

public class MessageQueue {
    private Vector<QueuedMessage> messages = new Vector<QueuedMessage>();

    /**
     * Returns false without adding when the queue already holds Params.MAX_SENDQUEUE_SIZE entries;
     * notifyAll wakes any thread in awaitMessage.
     */
    public boolean enqueue(QueuedMessage message) {
        boolean ret = false;
        synchronized (messages) {
			if (messages.size() < Params.MAX_SENDQUEUE_SIZE) {
				ret = messages.add(message);
				messages.notifyAll();
			}
		}
        return ret;
    }

    /**
     * Discards the head without returning it, so read it with peek first; returns false on an
     * empty queue.
     */
    public boolean dequeue() {
        boolean ret = false;
        synchronized (messages) {
            if (messages.size() > 0) {
				ret = messages.remove(0) != null;
			}
        }
		return ret;
    }

    public boolean removeMessage(QueuedMessage message) {
        boolean ret = false;
        synchronized (messages) {
			ret = messages.remove(message);
		}
        return ret;
    }

    /**
     * Removes only the first match; a null id matches nothing, since equals(null) is false.
     */
    public boolean removeById(String id) {
        boolean ret = false;
        QueuedMessage msg = null;
        synchronized (messages) {
            for (int i = 0; i < messages.size(); i++) {
                msg = messages.get(i);
                if (msg.getRequestId() != null && msg.getRequestId().equals(id)) {
                    ret = messages.remove(msg);
                    break;
                }
            }
        }
		return ret;
    }

    /**
     * Removes only the first entry whose task has this key, its type; removeByType removes all.
     */
    public boolean removeByDbKey(String key) {
        boolean ret = false;
        QueuedMessage msg = null;
        synchronized (messages) {
            for (int i = 0; i < messages.size(); i++) {
                msg = messages.get(i);
                if (msg == null) {
                    continue;
                }
                AoeTask t = msg.getDbMessage();
                if (t == null) {
                    continue;
                }
                if (t.getType().equals(key)) {
                    ret = messages.remove(msg);
                    Log.w("AoiMsgQueue", " remove msg, now msg size:" + messages.size());
                    break;
                }
            }
        }
		return ret;
    }

    public QueuedMessage peek() {
        QueuedMessage ret = null;
        synchronized (messages) {
            if (messages.size() > 0) {
				ret = messages.firstElement();
			}
        }
		return ret;
    }

    public int size() {
        synchronized (this.messages) {
			return messages.size();
		}
    }

    /**
     * Returns the live Vector and releases the lock on return, so a caller that iterates over it
     * must hold its monitor itself to keep concurrent adds and removes out.
     */
    public Vector<QueuedMessage> getMessages() {
        synchronized (this.messages) {
			return messages;
		}
    }

    /**
     * Blocks only while the queue is empty, until an enqueue; returns at once when messages are
     * waiting.
     */
    public void awaitMessage() throws InterruptedException {
        synchronized (this.messages) {
			while (messages.isEmpty()) {
				// The loop checks again after each wake, because another thread may have taken the
				// message first or the wake may be spurious.
				messages.wait();
			}
		}
    }

    public boolean isFull() {
        // Takes the lock separately from enqueue, so the answer can be stale; enqueue checks the
        // bound again itself.
        return size() >= Params.MAX_SENDQUEUE_SIZE;
    }

    public boolean containsDbKey(String dbKey) {
        synchronized (messages) {
            for (QueuedMessage msg : this.messages) {
                if (msg.getDbMessage() != null && msg.getDbMessage().getType().equals(dbKey)) {
                    return true;
                }
            }
        }
		return false;
    }

    public QueuedMessage findById(String id) {
        synchronized (messages) {
            for (QueuedMessage msg : this.messages) {
                if (msg.getRequestId() != null && msg.getRequestId().equals(id)) {
                    return msg;
                }
            }
        }
		return null;
    }

    public boolean containsAppId(String appId) {
        synchronized (messages) {
            for (QueuedMessage msg : messages) {
                // A null appId matches nothing, and calling equals on appId also lets the task's
                // app id be null.
                if (msg.getDbMessage() != null && appId != null && appId.equals(msg.getDbMessage().getAppId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes every entry whose task has this type.
     */
    public void removeByType(String type) {
        synchronized (messages) {
            // Walks from the end so that removing index i does not shift the entries not yet
            // visited. For example, with four entries, removing index 2 leaves indices 0 and 1 in
            // place for the next steps.
            for (int i = messages.size() - 1; i >= 0; i--) {
                AoeTask t = messages.get(i).getDbMessage();
                if (t != null && type.equals(t.getType())) {
                    messages.remove(i);
                }
            }
        }
    }
}
