package com.norvoria.smgr.cmd;

/**
 * The commands of the Service Manager protocol. Each code is two ASCII letters, sent as the first
 * two bytes of a message; {@link #Ok} is the word "OK" that an OKResponse starts with.
 */
public enum CommandSet {
    DeleteEntry('D', 'E'),
    DuplicateEntry('D', 'U'),
    Error('E', 'R'),
    GetProcessList('G', 'L'),
    GetServerInfo('G', 'I'),
    GetServiceData('G', 'D'),
    MoveEntryDown('M', 'D'),
    MoveEntryUp('M', 'U'),
    Ok('O', 'K'),
    RenameEntry('R', 'E'),
    ServerInfo('S', 'I'),
    ServiceList('S', 'L'),
    SetData('S', 'D'),
    SetPassword('S', 'P'),
    SetTitle('S', 'T'),
    StartService('S', 'S'),
    Stop('S', 'M'),
    StopService('S', 'X'),
    UserInfo('U', 'I');

    private final int value;

    CommandSet(char first, char second) {
        this.value = first | second << 8;
    }

    /**
     * The code as the little-endian short that holds its two letters: 'O','K' gives 0x4B4F.
     */
    public int getValue() {
        return value;
    }
}
