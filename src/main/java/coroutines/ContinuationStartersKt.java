/*
 * Starts a coroutine from a continuation or from a receiver function by intercepting it and then
 * resuming or starting it with a wrapped Unit value through Dispatch. Any throwable raised while
 * starting is handed to the completion continuation as a wrapped Failure and then thrown again to
 * the caller.
 */
package coroutines;

import continuations.Continuation;

import intrinsics.CoroutineIntrinsics;

import functions.CoroutineContext;
import functions.ReceiverFunction;

import dispatch.Dispatch;

import results.Failure;
import results.FeatureDecoder;
import results.UnitValue;

public abstract class ContinuationStartersKt {
    public static void startCoroutine(Continuation continuation, Continuation completion) {
        try {
            Continuation intercept = CoroutineIntrinsics.intercept(continuation);
            FeatureDecoder.Companion companion = FeatureDecoder.companion;
            Dispatch.resumeCancellably(intercept, FeatureDecoder.wrap(UnitValue.INSTANCE), null, 2, null);
        } catch (Throwable e) {
            resumeWithException(completion, e);
        }
    }

    private static void resumeWithException(Continuation continuation, Throwable exception) {
        FeatureDecoder.Companion companion = FeatureDecoder.companion;
        continuation.resumeWith(FeatureDecoder.wrap(Failure.create(exception)));
        // Once the completion has received the failure, the same throwable propagates to the
        // caller of the start method as well.
        throw rethrow(exception);
    }

    public static void startCoroutineWithReceiver$default(ReceiverFunction $receiver,
                                                          Object receiver,
                                                          Continuation completion,
                                                          CoroutineContext context,
                                                          int i, Object obj) {
        // Bit 4 of the mask marks the context as omitted, so a mask of 4 replaces any passed
        // context with null.
        if ((i & 4) != 0) {
            context = (CoroutineContext) null;
        }
        startCoroutineWithReceiver($receiver, receiver, completion, context);
        return;
    }

    public static void startCoroutineWithReceiver(ReceiverFunction $receiver,
                                                  Object receiver, Continuation completion,
                                                  CoroutineContext context) {
        try {
            // The receiver function is bound to its receiver and completion before interception,
            // and startCancellably then runs it under the given context, which may be null.
            Continuation it = CoroutineIntrinsics
                    .intercept(CoroutineIntrinsics.createUnintercepted($receiver, receiver, completion));
            FeatureDecoder.Companion companion = FeatureDecoder.companion;
            Dispatch.startCancellably(it,
                    FeatureDecoder.wrap(UnitValue.INSTANCE), context);
        } catch (Throwable e) {
            resumeWithException(completion, e);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any throwable, checked or not, is thrown
        // unchanged and the method never returns; the RuntimeException return type only lets
        // callers write throw rethrow(e).
        throw (T) thrown;
    }
}
