#!/bin/bash
# Writes each line of its input with the date before it, one line at a time as they come.
while IFS= read -r line || [ -n "$line" ]; do
    echo "$(date '+%a %b %d %H:%M:%S %Z %Y') $line"
done
