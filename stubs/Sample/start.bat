@rem Stand-in Windows launcher: the copy keeps it on Windows only and adds the arguments.
"Bin\jre\Windows\64\bin\java.exe" -jar "sample.jar"
