package com.quavitec.intelligent.privacy.sentinel.enums.workers;

/**
 * The constant name is the label findByLabel matches, so renaming it changes which labels resolve.
 */
public enum ChecklistWorkerCommand {
    checkNewVersion;

    /**
     * Get the command for a label, or null if no command has that name
     */
    public static ChecklistWorkerCommand findByLabel(String label) {
        // Unknown labels give null instead of an exception; a null label still throws
        // NullPointerException.
        try {
            return ChecklistWorkerCommand.valueOf(label);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
