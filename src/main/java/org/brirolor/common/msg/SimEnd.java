package org.brirolor.common.msg;

/**
 * The game is over.
 */
public class SimEnd
{
}
