# Stand-in macOS launcher: the copy keeps it on macOS only.
