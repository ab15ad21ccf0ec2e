/*
 * Waits on its own thread until a stored task's deadline and, if that same task is still pending,
 * deletes it and sets the matching timeout state. setTask must be called before start(), since
 * run() reads the task without a null check. The deadline is a string of epoch milliseconds
 * compared with System.currentTimeMillis(), and it also serves as the identity check after waking.
 */
package com.cmcc.aoe.connection;

import android.content.Context;

import com.cmcc.aoe.db.AoeDbHelper;
import com.cmcc.aoe.db.AoeTask;
import com.cmcc.aoe.state.AoiDnsEvent;
import com.cmcc.aoe.state.AoiStateManager;
import com.cmcc.aoe.util.Log;

/**
 * 超时检测类
 */
public class TimeoutChecker extends Thread {


    /**
     * 待执行事件
     */
    private AoeTask task;


    private Context context;


    /**
     * 超时检测构造函数
     *
     * @param context
     */
    public TimeoutChecker(Context context) {
        this.context = context;
    }


    /**
     * 设置待检测的任务时间
     *
     * @param task
     */
    public void setTask(AoeTask task) {
        this.task = task;
    }

    /**
     * 超时检测开始执行函数
     */
    @Override
    public void run() {

        // A deadline that is not a number makes parseLong throw, which ends the thread.
        long time = Long.parseLong(task.getDeadline());
        long curTime = System.currentTimeMillis();
        long offSet = time - curTime;

        Log.w("TimeoutChecker", "CheckThread sleep time is "
                + offSet + " AoeTask type is:" + task.getType());
        // A deadline already reached or passed reports no timeout and leaves the task stored.
        if (offSet > 0) {
            try {
                sleep(offSet);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                // An interrupt ends the check without a timeout, so interrupting the thread
                // cancels it.
                return;
            }

            // The task is looked up again after waking. If it was removed or replaced meanwhile, no
            // timeout fires.
            AoeTask curTask = AoeDbHelper.getInstance(context).findTaskByType(task.getType());
            // A task of the same type stored since then has its own deadline and its own checker.
            if (curTask == null || !task.getDeadline().equals(curTask.getDeadline())) {//没有等待的事务,直接结束执行本Thread
                Log.w("TimeoutChecker", "CheckThread no time out AoeTask type is:" + task.getType());
                return;
            }

            String curTaskType = curTask.getType();

            // The row is deleted before the state changes, so a later checker for the same type
            // finds nothing and stays quiet.
            AoeDbHelper.getInstance(context).deleteByType(curTaskType);

            if ("dnsreg".equals(curTaskType)) {
                // 如果curTask数据为dns事务,直接修改状态为AOI_DNS_REG_TIMEOUT
                AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.AOI_DNS_REG_TIMEOUT);
                Log.showTestInfo("TimeoutChecker", "AOI_DNS_REGING time out");
            } else if ("passkeyreg".equals(curTaskType)) {
                AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.AOI_PASSKEY_GET_TIMEOUT);
                Log.showTestInfo("TimeoutChecker", "AOI_PASSKEY_GETTING time out");
            } else if ("reg".equals(curTaskType)) {
                // 如果curTask数据为gw注册事务且当前未上线,修改状态为AOI_GW_REG_TIMEOUT
                if (AoiStateManager.stateMachine.getState().getServiceState() != AoiDnsEvent.AOI_GW_DATA_CONNECTION_OPEN) {
                    AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.AOI_GW_REG_TIMEOUT);
                }
                Log.showTestInfo("TimeoutChecker", "All reg time out");
            } else if ("heart".equals(curTaskType)) {
                // A missing heartbeat reply counts only while online, and it restarts from gateway
                // registration.
                if (AoiStateManager.stateMachine.getState().getServiceState() == AoiDnsEvent.AOI_GW_DATA_CONNECTION_OPEN) {
                    // 如果curTask数据为Heart事务,说明当前已经上线、心跳报文未返回,修改状态为AOI_GW_REG_TIMEOUT
                    AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.AOI_GW_REG_TIMEOUT);
                }
                Log.showTestInfo("TimeoutChecker", "Heart time out");
            }
        } else {
            Log.w("TimeoutChecker", "CheckThread sleep time < 0 ");
        }

    }
}
