/*
 * Defines a Binder IPC contract for scheduling, cancelling and configuring push notifications in a
 * service that may run in another process. Callers get an instance through Stub.asInterface. In
 * the same process they receive the service object itself; otherwise they receive a Proxy that
 * writes each call's arguments into a Parcel and sends it with a numeric transaction code. On the
 * service side Stub.onTransact matches that code, reads the arguments back in the same order and
 * calls the abstract method a subclass implements. It then writes an exception header and, for
 * every method except stopNotificationService, an int encoding the boolean result. Proxy and Stub
 * share the descriptor and transaction constants, so both sides must be built from the same
 * definitions.
 */
package com.daltatec.pushservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * AIDL service to schedule notification at the device.
 */
public interface INotificationService extends IInterface {

    /**
     * Sent as transaction 6 with no arguments and no return value, so its reply carries only the
     * exception header.
     */
    void stopNotificationService() throws RemoteException;

    /**
     * 设置当前前台进程是否为自己的进程
     *
     * @param p_forgroundProcName
     * @return
     */
    boolean setForgroundProcName(String p_forgroundProcName) throws RemoteException;

    /**
     * 设置接收推送消息的url
     *
     * @param p_node   节点
     * @param p_params 参数
     * @return boolean true
     */
    boolean setPushPollRequestUrlString(String p_node, String p_params, int startSleepTime, int stopSleepTime, int pollDelay, int autostartInterval) throws RemoteException;

    /**
     * Schedules the given notification according to the given parameters
     * at the device.
     *
     * @param id_            the notification id
     * @param time_delay     delay pushing the message by time_delay in
     *                        seconds.
     * @param notiTitle     the notification title text
     * @param contentTitle     the notification content text
     * @param atOnce        the push message is pushed immediately
     */
    boolean scheduleNotification(int id_, int time_delay, String notiTitle, String contentTitle, int atOnce) throws RemoteException;

    /**
     * Removes the notification with the given ID. Note that notifications
     * get automatically cancelled after they fired, so this method would
     * then just do nothing.
     *
     * @param id the ID of the notification
     */
    boolean unscheduleNotification(int id) throws RemoteException;

    /**
     * Removes all notifications previously set.
     */
    boolean unscheduleAllNotifications() throws RemoteException;

    /**
     * Binder stub on the service side; unpacks incoming transactions.
     */
    abstract class Stub extends Binder implements INotificationService {
        /**
         * Written as the interface token by every proxy call and checked by enforceInterface in
         * onTransact, which throws a SecurityException on a mismatch; it is also the reply to
         * INTERFACE_TRANSACTION and the key used by queryLocalInterface.
         */
        private static final String DESCRIPTOR = "com.daltatec.pushservice.aidl.INotificationService";
        /**
         * Codes start at 1, which equals IBinder.FIRST_CALL_TRANSACTION; Proxy and onTransact both
         * use these constants, so the values must stay unique and inside the user transaction
         * range.
         */
        static final int TRANSACTION_scheduleNotification = 1;
        static final int TRANSACTION_unscheduleNotification = 2;
        static final int TRANSACTION_unscheduleAllNotifications = 3;
        static final int TRANSACTION_setForgroundProcName = 4;
        static final int TRANSACTION_setPushPollRequestUrlString = 5;
        static final int TRANSACTION_stopNotificationService = 6;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface on it returns the
            // object itself, which lets asInterface skip marshalling for in-process callers.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local implementation if the binder lives in this process,
         * otherwise a proxy that forwards the calls.
         */
        public static INotificationService asInterface(IBinder obj) {
            // A null binder yields null rather than a proxy, so callers must check the result
            // before use.
            if (obj == null) {
                return null;
            }
            // Non-null only when the binder is a local object in this process; the instanceof
            // check guards against a local object registered under the same descriptor but of
            // another type.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof INotificationService) {
                return (INotificationService) iin;
            }
            // Remote binder: every call on the returned proxy becomes a synchronous transaction
            // and can throw RemoteException if the service process dies.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case reads arguments in exactly the order the matching Proxy method wrote them;
            // Parcel keeps no field names, so reading out of order would hand values to the wrong
            // parameters.
            switch (code) {
                case TRANSACTION_scheduleNotification: {
                    // Checks the interface token the proxy wrote first; it must be the first read
                    // so that the following reads start at the arguments.
                    data.enforceInterface(DESCRIPTOR);
                    int id_ = data.readInt();
                    int time_delay = data.readInt();
                    String notiTitle = data.readString();
                    String contentTitle = data.readString();
                    int atOnce = data.readInt();
                    // Example: a proxy call scheduleNotification(7, 30, "A", "B", 0) arrives as
                    // ints 7 and 30, strings "A" and "B", then int 0, and the same five values
                    // reach the subclass implementation.
                    boolean result = scheduleNotification(id_, time_delay, notiTitle, contentTitle, atOnce);
                    // The exception header must come before the result so that the proxy can call
                    // readException before readInt.
                    reply.writeNoException();
                    // Booleans cross the boundary as an int: true becomes 1 and false becomes 0,
                    // and the proxy treats any non-zero value as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_unscheduleNotification: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = unscheduleNotification(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_unscheduleAllNotifications: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = unscheduleAllNotifications();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setForgroundProcName: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = setForgroundProcName(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setPushPollRequestUrlString: {
                    data.enforceInterface(DESCRIPTOR);
                    String p_node = data.readString();
                    String p_params = data.readString();
                    int startSleepTime = data.readInt();
                    int stopSleepTime = data.readInt();
                    int pollDelay = data.readInt();
                    int autostartInterval = data.readInt();
                    boolean result = setPushPollRequestUrlString(p_node, p_params, startSleepTime, stopSleepTime,
                            pollDelay, autostartInterval);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_stopNotificationService: {
                    data.enforceInterface(DESCRIPTOR);
                    // No result is written here, which matches the proxy: it reads nothing after
                    // the exception header for this code.
                    stopNotificationService();
                    reply.writeNoException();
                    return true;
                }
                // Answers the framework's descriptor query without enforceInterface, since this
                // transaction carries no token.
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                default:
                    // Unknown codes go to Binder's default handling, which also covers the other
                    // system transactions.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side proxy that marshals the calls to the remote service.
         */
        private static class Proxy implements INotificationService {
            /**
             * The remote binder that calls are forwarded to; asBinder returns it, so callers reach
             * the underlying remote object rather than this proxy.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void stopNotificationService() throws RemoteException {
                // Both parcels come from the shared pool and are recycled in finally, so they are
                // returned on every path, including when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must be written first because onTransact calls enforceInterface
                    // before reading any argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make the call two-way, so transact blocks until the service's
                    // onTransact has filled the reply.
                    mRemote.transact(TRANSACTION_stopNotificationService, data, reply, 0);
                    // Rethrows in this process any exception the service side reported in the
                    // reply header; a normal reply just moves past the header.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean setForgroundProcName(String p_forgroundProcName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(p_forgroundProcName);
                    mRemote.transact(TRANSACTION_setForgroundProcName, data, reply, 0);
                    reply.readException();
                    // Reads the 1 or 0 the stub wrote; any non-zero value means true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean setPushPollRequestUrlString(String p_node, String p_params, int startSleepTime,
                    int stopSleepTime, int pollDelay, int autostartInterval) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The write order here, two strings and then four ints, is the layout that
                    // onTransact reads back for code 5.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(p_node);
                    data.writeString(p_params);
                    data.writeInt(startSleepTime);
                    data.writeInt(stopSleepTime);
                    data.writeInt(pollDelay);
                    data.writeInt(autostartInterval);
                    mRemote.transact(TRANSACTION_setPushPollRequestUrlString, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean scheduleNotification(int id_, int time_delay, String notiTitle, String contentTitle,
                    int atOnce) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Layout for code 1 is id, delay, title, content text, then the atOnce flag,
                    // matching the reads in onTransact.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(id_);
                    data.writeInt(time_delay);
                    data.writeString(notiTitle);
                    data.writeString(contentTitle);
                    data.writeInt(atOnce);
                    mRemote.transact(TRANSACTION_scheduleNotification, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean unscheduleNotification(int id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(id);
                    mRemote.transact(TRANSACTION_unscheduleNotification, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean unscheduleAllNotifications() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_unscheduleAllNotifications, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
