/*
 * Adds host socket descriptors to ParcelFileDescriptor: fromSocket duplicates the socket's real
 * descriptor, and closing, numbering and detaching act on that real number.
 */
package com.elvifen.schoolwar.ep7.host;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the Android host's socket descriptors in ParcelFileDescriptor, which Robolectric
 * lacks: fromSocket duplicates the JDK socket's real descriptor, getFd gives the real number,
 * closeInternal closes it and acquireRawFd (behind detachFd) hands it over. Descriptors of
 * files keep Robolectric's behaviour.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowSocketParcelFileDescriptor extends ShadowParcelFileDescriptor {

    @Implementation
    protected static ParcelFileDescriptor fromSocket(Socket socket) {
        try {
            Method get = SocketImpl.class.getDeclaredMethod("getFileDescriptor");
            get.setAccessible(true);
            FileDescriptor fd = (FileDescriptor) get.invoke(ReflectionHelpers.getField(socket, "impl"));
            if (fd == null) {
                return null;
            }
            FileDescriptor copy = new FileDescriptor();
            ReflectionHelpers.setField(copy, "fd", Os.fcntlInt(fd, OsConstants.F_DUPFD_CLOEXEC, 0));
            return new ParcelFileDescriptor(copy);
        } catch (ErrnoException e) {
            throw new UncheckedIOException(new IOException(e));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected int getFd() {
        return rawFd(getFileDescriptor());
    }

    @Implementation
    protected static void closeInternal(FileDescriptor fd) {
        if (fd != null && fd.valid()) {
            try {
                new FileOutputStream(fd).close();
            } catch (IOException ignored) {
            }
        }
    }

    @Implementation
    protected int acquireRawFd(FileDescriptor fd) {
        int raw = rawFd(fd);
        ReflectionHelpers.setField(fd, "fd", -1);
        return raw;
    }

    static int rawFd(FileDescriptor fd) {
        return ReflectionHelpers.<Integer>getField(fd, "fd");
    }
}
