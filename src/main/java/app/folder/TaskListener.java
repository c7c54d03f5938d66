package app.folder;

import java.util.List;

/**
 * Receives the entries FolderListTask lists, with the task's start time so a stale task's answer
 * can be told apart.
 */
public interface TaskListener {
    void onFoldersLoaded(long startTime, List<FolderParser.FolderEntry> folders);
}
