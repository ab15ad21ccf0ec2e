package com.cmcc.aoe.state;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one state machine of the process, the queue of messages to send, the queue of sent messages
 * waiting for their response (matched by MSEQ), and the executor for background work.
 */
public class AoiStateManager {

	public static final AoeStateMachine stateMachine = new AoeStateMachine();

	public static final MessageQueue sendQueue = new MessageQueue();

	public static final MessageQueue pendingQueue = new MessageQueue();

	public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
}
