# Collection script of the NTFS connector (run through powershell.exe): writes the entries below the
# folder -path to -datafile as CSV. -type node: name;kind;size per entry; -type relation: folder;entry.
while [ $# -gt 0 ]; do
  case "$1" in -*) declare "p_${1#-}=$2"; shift 2 ;; *) shift ;; esac
done
[ -d "$p_path" ] || { echo "\"ERROR_PATH_NOTEXISTS\"" >&2; exit 1; }
: > "$p_datafile"
find "$p_path" -mindepth 1 | sort | while read -r entry; do
  if [ "$p_type" = "relation" ]; then
    echo "$(dirname "$entry");$entry" >> "$p_datafile"
  elif [ -d "$entry" ]; then
    echo "$entry;folder;0" >> "$p_datafile"
  else
    echo "$entry;file;$(stat -c %s "$entry")" >> "$p_datafile"
  fi
done
