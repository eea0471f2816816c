/*
 * Makes socketpair, shutdown and fcntl on the host real system calls through a native library,
 * turning a negative result into ErrnoException with that errno.
 */
package com.elvifen.schoolwar.ep7.host;

import android.system.ErrnoException;

import java.io.FileDescriptor;

import libcore.io.Linux;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the Android host's socket system calls, which Robolectric leaves as no-ops:
 * socketpair, shutdown and fcntlInt make the real calls through libhostfd (stubs/hostfd.c).
 * Everything else keeps Robolectric's behaviour.
 */
@Implements(value = Linux.class, minSdk = 26, isInAndroidSdk = false)
public class ShadowSocketLinux extends ShadowLinux {
    static {
        System.loadLibrary("hostfd");
    }

    private static native int realSocketpair(int domain, int type, int protocol, int[] out);

    private static native int realShutdown(int fd, int how);

    private static native int realFcntl(int fd, int cmd, int arg);

    @Implementation
    protected void socketpair(int domain, int type, int protocol, FileDescriptor fd1,
                              FileDescriptor fd2) throws ErrnoException {
        int[] fds = new int[2];
        check("socketpair", realSocketpair(domain, type, protocol, fds));
        ReflectionHelpers.setField(fd1, "fd", fds[0]);
        ReflectionHelpers.setField(fd2, "fd", fds[1]);
    }

    @Implementation
    protected void shutdown(FileDescriptor fd, int how) throws ErrnoException {
        check("shutdown", realShutdown(ShadowSocketParcelFileDescriptor.rawFd(fd), how));
    }

    @Implementation
    protected int fcntlInt(FileDescriptor fd, int cmd, int arg) throws ErrnoException {
        return check("fcntl", realFcntl(ShadowSocketParcelFileDescriptor.rawFd(fd), cmd, arg));
    }

    /** A negative result is minus errno. */
    private static int check(String call, int result) throws ErrnoException {
        if (result < 0) {
            throw new ErrnoException(call, -result);
        }
        return result;
    }
}
