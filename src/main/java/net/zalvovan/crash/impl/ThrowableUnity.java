package net.zalvovan.crash.impl;

/**
 * An exception from Unity: its name, message and one stack frame per array index.
 */
class ThrowableUnity extends Throwable {

    private final String name;

    /** Arrays shorter than stack_classes make this throw, as the plugin's callers expect. */
    ThrowableUnity(String name, String msg, String[] stack_classes, String[] stack_functions,
                   String[] stack_files, int[] stack_lines) {
        super(msg);
        this.name = name;
        StackTraceElement[] frames = new StackTraceElement[stack_classes.length];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new StackTraceElement(stack_classes[i], stack_functions[i], stack_files[i],
                    stack_lines[i]);
        }
        setStackTrace(frames);
    }

    @Override
    public String toString() {
        return name + ": " + getMessage();
    }
}
