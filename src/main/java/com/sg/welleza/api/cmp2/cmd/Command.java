package com.sg.welleza.api.cmp2.cmd;

/**
 * Base of the cmp2 commands: the listener handling of the cmp commands.
 */
public abstract class Command extends com.sg.welleza.api.cmp.cmd.Command {
}
