/*
 * Pauses the calling thread and swallows any exception, interruption included, so the pause can
 * end early.
 */
package com.evlalio;

class Sleep
{

    public static void For(int time)
    {
        try
        {
            Thread.sleep(time);
        }
        catch(Exception e) { }
    }
}
