/*
 * Requests, through reflection, that the application's level be promoted with a given priority, or
 * that the promotion be released. A Priority is turned into its integer code and passed to a
 * promote method found by name on an activity manager class; one overload also passes a timeout,
 * and the release method takes no arguments. Every failure, including the class or method being
 * absent at run time, is caught and only logged, so callers never see an exception.
 */
package miui.upnp.service.common;

import android.util.Log;

import java.lang.reflect.Method;

public class ProcessUtil
{
    private static final String TAG = ProcessUtil.class.getSimpleName();

    public static void promoteApplicationLevel(Priority priority)
    {
        // UNDEFINED is rejected before any reflective lookup and only logged.
        if (priority == Priority.UNDEFINED)
            Log.e(TAG, "Undefined process priority, promote application level failed!");
        else
        {
            try
            {
                Class<?> whetstoneManager = Class.forName(
                        "com.miui.whetstone.WhetstoneActivityManager");

                // The parameter type must be exactly int for getMethod to resolve the single-int
                // overload; invoke unboxes the Integer from getValue.
                Class<?>[] args = new Class[1];
                args[0] = int.class;

                Method method = whetstoneManager.getMethod(
                        "promoteApplicationLevel", args);

                Object[] argValues = new Object[1];
                argValues[0] = priority.getValue();

                method.invoke(whetstoneManager, argValues);
            }

            catch (Exception E)
            {
                // ClassNotFoundException, NoSuchMethodException and any exception thrown by the
                // target method, wrapped in InvocationTargetException, all end up here.
                Log.e(TAG, "[Warning] Promote application level failed!");
            }
        }
    }

    public static void promoteApplicationLevel(Priority priority, int timeout)
    {
        if (priority == Priority.UNDEFINED)
            Log.e(TAG, "Undefined process priority, promote application level failed!");
        else
        {
            try
            {
                Class<?> whetstoneManager = Class.forName(
                        "com.miui.whetstone.WhetstoneActivityManager");

                // Two int parameters select the overload that also takes the timeout, which is
                // passed through unchanged.
                Class<?>[] args = new Class[2];
                args[0] = int.class;
                args[1] = int.class;

                Method method = whetstoneManager.getMethod(
                        "promoteApplicationLevel", args);

                Object[] argValues = new Object[2];
                argValues[0] = priority.getValue();
                argValues[1] = timeout;

                method.invoke(whetstoneManager, argValues);
            }

            catch (Exception E)
            {
                Log.e(TAG, "[Warning] Promote application level failed!");
            }
        }
    }

    public static void releaseApplicationPromoteLevel()
    {
        try
        {
            Class<?> whetstoneManager = Class.forName(
                    "com.miui.whetstone.WhetstoneActivityManager");

            // An empty parameter list selects the no-argument method.
            Method method = whetstoneManager.getMethod(
                    "releaseApplicationPromoteLevel",
                    new Class[0]);

            method.invoke(whetstoneManager);
        }

        catch (Exception E)
        {
            Log.e(TAG, "[Warning] Release application level failed!");
        }
    }

    /**
     * Maps priorities to the integer codes -1, 0, 1 and 2 used in the reflective call, in both
     * directions.
     */
    public enum Priority
    {
        UNDEFINED,
        NORMAL,
        MIDDLE,
        HIGH;

        private static final int CONST_UNDEFINED = -1;
        private static final int CONST_NORMAL = 0;
        private static final int CONST_MIDDLE = 1;
        private static final int CONST_HIGH = 2;

        /**
         * Unknown codes fall back to UNDEFINED: retrieveType(5) and retrieveType(-1) both give
         * UNDEFINED, while retrieveType(2) gives HIGH.
         */
        public static Priority retrieveType(int value)
        {
            Priority result;

            switch (value)
            {
                case CONST_UNDEFINED:
                    result = UNDEFINED;
                    break;
                case CONST_NORMAL:
                    result = NORMAL;
                    break;
                case CONST_MIDDLE:
                    result = MIDDLE;
                    break;
                case CONST_HIGH:
                    result = HIGH;
                    break;
                default:
                    result = UNDEFINED;
                    break;
            }

            return result;
        }

        /**
         * Inverse of retrieveType, so retrieveType(p.getValue()) returns p for every constant;
         * UNDEFINED takes the default branch and keeps -1.
         */
        public int getValue()
        {
            int value = CONST_UNDEFINED;

            switch (this)
            {
                case NORMAL:
                    value = CONST_NORMAL;
                    break;
                case MIDDLE:
                    value = CONST_MIDDLE;
                    break;
                case HIGH:
                    value = CONST_HIGH;
                    break;
                default:
                    break;
            }

            return value;
        }
    }
}
