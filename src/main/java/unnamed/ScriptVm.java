/*
 * Runs a small stack-based bytecode interpreter that holds up to 64 loaded scripts and up to 64
 * instances of them at once, scheduled cooperatively. addScript loads script bytes and keeps an
 * index sorted by script id, which findScript searches; spawn and createInstance build an
 * int-array instance (header, arguments, locals, operand stack) and append it to the active list.
 * runScheduled, called once per pass by the host, sweeps out stopped instances, wakes timed waits
 * and calls execute on each unblocked instance. execute interprets opcodes until a yield, a wait,
 * a call or the end of the script. Opcodes 25 and 26 hand control to the registered GameCanvas2
 * client, which reads operands and pushes results through readNext, readShort and pushCurrent
 * while selectedInstance names the running instance; setClient must run before scripts touch
 * globals or the client.
 */
package unnamed;

public final class ScriptVm {
    /**
     * Combines two big-endian bytes into a signed 16-bit value: only the shifted high byte is cast
     * to short, so its sign extends, while the low byte is masked to 0..255. Example: high 0x01
     * and low 0x02 give 258; high 0xFF and low 0xFE give -256 ORed with 254, which is -2, so jump
     * offsets can point backward.
     */
    private static int toShort(byte high, byte low)
    {
        return (short)((high & 0xff) << 8) | (low & 0xff);
    }

    public ScriptVm()
    {
        // Scripts are set up first; clearState then zeroes memoryUsed, so the script table's share
        // is not kept, and reset builds and counts the instance table and active list. globals
        // stays null until setClient.
        initScripts();
        clearState();
        reset();
    }

    private void initScripts()
    {
        // The table holds at most 64 scripts; addScript refuses more, and memoryUsed grows by the
        // slot count.
        scripts = new byte[64][];
        for(int i = 0; i < 64; i++)
        {
            scripts[i] = null;
        }

        sortedScripts = new int[64];
        scriptCount = 0;
        memoryUsed += scripts.length;
    }

    private void initInstances()
    {
        instances = new int[64][];
        for(int i = 0; i < 64; i++)
        {
            instances[i] = null;
        }

        // -1 marks an empty table; allocInstance pre-increments it, so slot 0 is claimed first.
        lastInstance = -1;
        memoryUsed += (instances.length << 2);
    }

    // Instance layout: [0] program counter, [1] script id, [2] argument count, [3] local count,
    // [4] instance id, [5] parent instance id, [6] flags, [7..8] timer, [9] stack top, then args, locals and stack.
    private byte allocInstance(int size)
    {
        // New instances always go right after lastInstance, and removeActive keeps the table
        // packed so that slot is free. A full table reports 0, which createInstance turns into -1;
        // the array gets size plus the ten header slots.
        if(lastInstance + 1 >= 64)
        {
            return 0;
        }
        instances[++lastInstance] = new int[size + 10];
        memoryUsed += size;
        return 1;
    }

    private void pushValue(int instanceId, int value)
    {
        // Pre-increments the stack-top slot, so the first push on a fresh instance lands just past
        // the last local, at 10 + args + locals.
        instances[instanceId][++instances[instanceId][9]] = value;
    }

    private int popValue(int instanceId)
    {
        // The stack is empty when the top is back at its base, 9 + args + locals; then -1 is
        // returned and the top is left unchanged.
        if(instances[instanceId][9] == 9 + instances[instanceId][2] + instances[instanceId][3])
        {
            return -1;
        } else
        {
            return instances[instanceId][instances[instanceId][9]--];
        }
    }

    private void setFlag(byte flag)
    {
        // VM-wide bits: bit 1 guards runScheduled against re-entry, bit 0 makes execute stop after
        // the current opcode, and bit 2 is checked by runScheduled after each execute.
        flags |= 1 << flag;
    }

    private void clearFlag(byte flag)
    {
        flags &= ~(1 << flag);
    }

    private void setInstanceFlag(int instanceId, int flag)
    {
        // Instance flags live in slot 6: bit 0 blocked, bit 1 waiting on wall-clock time, bit 2
        // waiting on a tick count, bit 3 stopped.
        instances[instanceId][6] |= 1 << flag;
    }

    private void clearInstanceFlag(int instanceId, int flag)
    {
        instances[instanceId][6] &= ~(1 << flag);
    }

    private boolean testFlag(int mask, int flag)
    {
        // Java masks int shift counts to five bits, so without this guard flag 32 would test bit
        // 0.
        if(flag > 31)
        {
            return false;
        }
        if((mask & 1 << flag) != 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    private void allocActiveList(int maxActive)
    {
        // The active list maps list positions, the listId arguments elsewhere, to instance-table
        // indices; only the first activeCount entries are valid.
        activeList = new int[maxActive];
        activeCount = 0;
        memoryUsed += (activeList.length << 2);
    }

    public final int addScript(int resourceId)
    {
        int pos;
        if(scriptCount >= scripts.length)
        {
            return -1;
        }
        // DataReader.readBytes supplies the raw script; its first two bytes are the script id,
        // read as a signed short.
        scripts[scriptCount] = DataReader.readBytes(resourceId);
        pos = 0;
        int id = toShort(scripts[scriptCount][0], scripts[scriptCount][1]);
        // Insertion step: pos stops at the first sorted script whose id is not smaller, so a
        // duplicate id goes before the existing ones. Example: sorted ids 5 and 9 and a new id 7
        // stop at pos 1; 9 shifts right and 7 takes position 1.
        for(; pos < scriptCount && id > toShort(scripts[sortedScripts[pos]][0], scripts[sortedScripts[pos]][1]); pos++)
        {
        }
        for(int i = scriptCount; i > pos; i--)
        {
            sortedScripts[i] = sortedScripts[i - 1];
        }

        sortedScripts[pos] = scriptCount;
        // Returns the load-order index into scripts, not the sorted position.
        return scriptCount++;
    }

    public final int findScript(int id)
    {
        // Needs at least one loaded script, since even an empty range probes sorted position 0.
        return searchScript(id, 0, scriptCount - 1);
    }

    public final void clearScripts()
    {
        // Only the count is reset; the byte arrays stay referenced until addScript overwrites
        // their slots.
        scriptCount = 0;
    }

    public final int spawnWithArgs(int id, int parentId, int args[])
    {
        int ret = 0;
        if((ret = spawn(id, parentId)) != -1)
        {
            // spawn returns a 1-based list handle, so activeList[ret - 1] is the new instance;
            // arguments are written in array order from slot 10, the start of the argument area,
            // and a null args leaves all of them at 0.
            if(args == null)
            {
                return ret;
            }
            for(int i = 0; i < args.length; i++)
            {
                instances[activeList[ret - 1]][9 + i + 1] = args[i];
            }

        }
        return ret;
    }

    public final int spawn(int id, int parentId)
    {
        // Takes a script id, not a load index; an unknown id yields -1, which createInstance
        // rejects.
        return createInstance(findScript(id), parentId);
    }

    public final void clearState()
    {
        // Scripts and instances are left in place; globals is dropped, so setClient must run again
        // before a script reads or writes a global.
        memoryUsed = 0L;
        idCounter = 0;
        flags = 0;
        globals = null;
    }

    public final void reset()
    {
        // Drops every instance without the parent unblocking that removeActive does, and restarts
        // instance ids at 1; memoryUsed grows again by the new tables.
        initInstances();
        allocActiveList(64);
        idCounter = 0;
    }

    public final void resetGlobals()
    {
        reset();
        // Zeroes globals in place, keeping the size setClient chose.
        if(globals != null)
        {
            for(int i = 0; i < globals.length; i++)
            {
                globals[i] = 0;
            }

        }
    }

    public final int createInstance(int scriptIndex, int parentInstanceId)
    {
        // The range is checked against the table capacity, not scriptCount.
        if(scriptIndex >= scripts.length || scriptIndex < 0)
        {
            return -1;
        }
        if(activeCount >= activeList.length)
        {
            return -1;
        }
        // Header bytes 2-3 give a signed 16-bit stack size, and bytes 4 and 5 the argument and
        // local counts as signed bytes. Example: stack 16, 2 args and 3 locals allocate 21 + 10 =
        // 31 ints.
        if(allocInstance(toShort(scripts[scriptIndex][2], scripts[scriptIndex][3]) + scripts[scriptIndex][4] + scripts[scriptIndex][5]) == 0)
        {
            return -1;
        }
        activeList[activeCount] = lastInstance;
        // Execution starts at byte 6, just past the script header.
        instances[lastInstance][0] = 6;
        instances[lastInstance][2] = scripts[scriptIndex][4];
        instances[lastInstance][3] = scripts[scriptIndex][5];
        instances[lastInstance][1] = toShort(scripts[scriptIndex][0], scripts[scriptIndex][1]);
        instances[lastInstance][4] = nextId();
        instances[lastInstance][5] = parentInstanceId;
        // The stack base sits just past the locals, and popValue treats this value as empty.
        // Example: 2 args and 3 locals put the args in slots 10-11, the locals in 12-14 and the
        // first push in 15.
        instances[lastInstance][9] = 9 + instances[lastInstance][2] + instances[lastInstance][3];
        activeCount++;
        // The handle is the new count, that is the 1-based list position; removeActive can later
        // move instances, so the instance id in slot 4 is the stable way to refer to one.
        return activeCount;
    }

    public final int findActiveIndex(int id)
    {
        // Returns a list position, not a table index, or -1 when no live instance carries the id.
        for(int i = 0; i < activeCount; i++)
        {
            if(instances[activeList[i]] == null)
            {
                continue;
            }
            if(instances[activeList[i]][4] == id)
            {
                return i;
            }
        }

        return -1;
    }

    public final void stopInstance(int listId)
    {
        int instanceId = activeList[listId];
        // Only marks the instance stopped and blocked; runScheduled's sweep removes it on the next
        // pass. Clearing the parent's block lets a caller waiting after opcode 23 resume.
        setInstanceFlag(instanceId, 3);
        setBlocked(listId);
        int callerIndex;
        if(instances[instanceId][5] == -1 || (callerIndex = findActiveIndex(instances[instanceId][5])) == -1)
        {
            return;
        } else
        {
            clearBlocked(callerIndex);
            return;
        }
    }

    public final void removeActive(int listId)
    {
        int index = -1;
        int instanceId = activeList[listId];
        int callerIndex;
        // Also unblocks the parent, so removal through removeAll or the sweep releases a waiting
        // caller too.
        if(instances[instanceId][5] != -1 && (callerIndex = findActiveIndex(instances[instanceId][5])) != -1)
        {
            clearBlocked(callerIndex);
        }
        instances[instanceId] = null;
        // Finds the list position whose entry points at the last table slot, the instance that is
        // about to be moved.
        for(int i = 0; i < activeCount; i++)
        {
            if(lastInstance != activeList[i])
            {
                continue;
            }
            index = i;
            break;
        }

        // Fills the freed table slot with the last instance so slots 0..lastInstance stay packed,
        // then repoints that instance's list entry. Example: list [0, 1, 2], remove listId 0:
        // index is 2, table slot 2 moves to 0, lastInstance becomes 1, activeList[2] becomes 0 and
        // the count drops to 2, so positions 0 and 1 hold the moved instance and instance 1.
        if(activeCount > 0)
        {
            if(instanceId != lastInstance)
            {
                instances[instanceId] = instances[lastInstance];
                activeList[listId] = instanceId;
            }
            lastInstance--;
        }
        if(index != -1)
        {
            activeList[index] = instanceId;
        }
        activeCount--;
    }

    public final void removeByKey(int scriptId)
    {
        int i = -1;
        // Stops each instance running the given script id and, before it, every active instance
        // whose parent it is; only direct children are reached, and removal waits for
        // runScheduled's sweep.
        while(++i < activeCount)
        {
            if(instances[activeList[i]][1] == scriptId)
            {
                int id = instances[activeList[i]][4];
                int j = -1;
                while(++j < activeCount)
                {
                    if(instances[activeList[j]][5] == id)
                    {
                        stopInstance(j);
                    }
                }
                stopInstance(i);
            }
        }
    }

    public final void setBlocked(int listId)
    {
        // Sets bit 0 of the instance flags; the -2 in clearBlocked has every bit set except bit 0.
        instances[activeList[listId]][6] |= 1;
    }

    public final void clearBlocked(int listId)
    {
        instances[activeList[listId]][6] &= -2;
    }

    public final void runScheduled()
    {
        // Bit 1 is the re-entry guard: a client callback that calls runScheduled during a pass
        // returns at once.
        if(testFlag(flags, 1))
        {
            return;
        }
        setFlag((byte)1);
        // The sweep walks backward because removeActive moves the last entry into the removed
        // position, so the moved entry has already been checked. Only instances that are both
        // blocked and stopped are removed.
        int i = activeCount - 1;
        do
        {
            if(i < 0)
            {
                break;
            }
            if(instances[activeList[i]] != null && testFlag(instances[activeList[i]][6], 0) && testFlag(instances[activeList[i]][6], 3))
            {
                removeActive(i);
            }
        } while(--i >= 0);
        // runCount is fixed at the start of the pass, so instances spawned during it are appended
        // beyond it and first run on the next pass, unless bit 2 refreshes the count.
        int runCount = activeCount;
        for(i = -1; ++i < runCount;)
        {
            // selectedInstance tells readNext, readShort, pushCurrent and popArgs which instance
            // is running.
            selectedInstance = i;
            if(instances[activeList[i]] == null)
            {
                continue;
            }
            // Tick waits count down once per pass, and the instance runs in the same pass in which
            // the count reaches 0. Example: opcode 45 with 3 blocks; the next passes count 2, 1
            // and 0, and the third pass runs it.
            if(testFlag(instances[activeList[i]][6], 2) && --instances[activeList[i]][7] <= 0)
            {
                clearInstanceFlag(activeList[i], 2);
                clearBlocked(i);
            }
            // The wake time is rebuilt from the high word in slot 7 and the low word in slot 8,
            // masked so it is not sign-extended. Example: slot 7 = 1 and slot 8 = 0x80000000 give
            // 4294967296 + 2147483648 = 6442450944.
            if(testFlag(instances[activeList[i]][6], 1) && System.currentTimeMillis() >= ((long)instances[activeList[i]][7] << 32 | instances[activeList[i]][8] & 0xffffffffL))
            {
                clearInstanceFlag(activeList[i], 1);
                clearBlocked(i);
            }
            if(instances[activeList[i]] == null || testFlag(instances[activeList[i]][6], 0))
            {
                continue;
            }
            // Bit 2 is cleared before each run; if it is set afterwards, runCount is refreshed and
            // i steps back, so the same list position executes again in this pass.
            clearFlag((byte)2);
            execute(i);
            if(!testFlag(flags, 2))
            {
                continue;
            }
            runCount = activeCount;
            if(activeCount <= 0)
            {
                continue;
            }
            i--;
        }

        clearFlag((byte)1);
    }

    public final int readNext()
    {
        int opVal = 0;
        // Only meaningful while runScheduled is executing an instance. After opcode 25 it reads
        // the next script byte as a signed value and advances the program counter; after opcode 26
        // it pops the operand stack instead.
        int instanceId = activeList[selectedInstance];
        int scriptIndex = findScript(instances[instanceId][1]);
        if(inlineOperands)
        {
            opVal = scripts[scriptIndex][instances[instanceId][0]++];
        } else
        {
            opVal = popValue(instanceId);
        }
        return opVal;
    }

    public final int readShort()
    {
        int opVal = 0;
        int instanceId = activeList[selectedInstance];
        int scriptIndex = findScript(instances[instanceId][1]);
        if(inlineOperands)
        {
            // Inline mode reads a signed 16-bit big-endian operand and skips both bytes; stack
            // mode pops a full int, so that value is not limited to 16 bits.
            int operandPos = instances[instanceId][0];
            instances[instanceId][0] += 2;
            opVal = toShort(scripts[scriptIndex][operandPos], scripts[scriptIndex][operandPos + 1]);
        } else
        {
            opVal = popValue(instanceId);
        }
        return opVal;
    }

    public final void pushCurrent(int value)
    {
        // Lets the client return a result onto the running instance's stack.
        pushValue(activeList[selectedInstance], value);
    }

    private void execute(int listId)
    {
        int tmp = 0;
        int instanceId = activeList[listId];
        int scriptIndex = findScript(instances[instanceId][1]);
        // The program counter is advanced before dispatch, so it points past the opcode being run;
        // past the end of the script the increment is undone and nothing runs.
        int curPos = instances[instanceId][0]++;
        if(curPos >= scripts[scriptIndex].length)
        {
            instances[instanceId][0]--;
            return;
        }
        int operandPos;
        byte operation = scripts[scriptIndex][curPos];
        int handle;
        int scriptId;
        // opcode 27 ends the current run
        do
        {
            // Opcodes run in a loop until opcode 27, an opcode that returns (23, 28, 44, 45, and
            // 43 or 48 aimed at the instance itself), or the end of the script. The counter is
            // already past 27, so the next execute resumes after it.
            if(operation == 27)
            {
                break;
            }
            switch(operation)
            {
                case 1:
                    // Signed byte literal, -128..127.
                    pushValue(instanceId, scripts[scriptIndex][instances[instanceId][0]++]);
                    break;

                case 2:
                    operandPos = instances[instanceId][0];
                    // Unlike toShort, both bytes are masked, so this literal is unsigned,
                    // 0..65535.
                    instances[instanceId][0] += 2;
                    pushValue(instanceId, ((scripts[scriptIndex][operandPos] & 0xff) << 8)// convert to unsigned
                            | (scripts[scriptIndex][operandPos + 1] & 0xff));
                    break;

                case 3:
                    operandPos = instances[instanceId][0];
                    instances[instanceId][0] += 4;
                    pushValue(instanceId,
                            ((scripts[scriptIndex][operandPos] & 0xff) << 24)
                                    | ((scripts[scriptIndex][operandPos + 1] & 0xff) << 16)
                                    | ((scripts[scriptIndex][operandPos + 2] & 0xff) << 8)
                                    | (scripts[scriptIndex][operandPos + 3] & 0xff));
                    break;

                case 4:
                    // Arguments and locals share one area from slot 10: index k is argument k
                    // while k is below the argument count, and the locals follow. The index is a
                    // signed byte operand.
                    int loadLocalPos = instances[instanceId][0]++;
                    pushValue(instanceId,
                            instances[instanceId][9 + scripts[scriptIndex][loadLocalPos] + 1]);
                    break;

                case 5:
                    int storeLocalPos = instances[instanceId][0]++;
                    int localValue = popValue(instanceId);
                    instances[instanceId][9 + scripts[scriptIndex][storeLocalPos] + 1] = localValue;
                    break;

                case 6:
                    int loadGlobalPos = instances[instanceId][0]++;
                    // globals exists only after setClient; the index is a signed byte operand.
                    pushValue(instanceId, globals[scripts[scriptIndex][loadGlobalPos]]);
                    break;

                case 7:
                    int storeGlobalPos = instances[instanceId][0]++;
                    int value = popValue(instanceId);
                    globals[scripts[scriptIndex][storeGlobalPos]] = value;
                    break;

                case 8:
                    popValue(instanceId);
                    break;

                case 9:
                    pushValue(instanceId, (0 + popValue(instanceId)) + popValue(instanceId));
                    break;

                case 10:
                    // The first pop is the right operand, so (0 - right) + left gives left -
                    // right. Example: push 7, push 3 leaves 4.
                    pushValue(instanceId, (0 - popValue(instanceId)) + popValue(instanceId));
                    break;

                case 11:
                    pushValue(instanceId, (1 * popValue(instanceId)) * popValue(instanceId));
                    break;

                case 12:
                    // The divisor is popped first; a zero divisor drops the dividend and pushes a
                    // fixed constant instead. Example: push 7, push 2 leaves 3, as Java division
                    // truncates toward zero.
                    if((tmp = popValue(instanceId)) == 0)
                    {
                        popValue(instanceId);
                        pushValue(instanceId, 0xfffffff);
                        break;
                    } else
                    {
                        pushValue(instanceId, popValue(instanceId) / tmp);
                        break;
                    }

                case 13:
                    int divisor = popValue(instanceId);
                    int dividend = popValue(instanceId);
                    // Java remainder takes the dividend's sign, so -7 % 2 is -1.
                    pushValue(instanceId, dividend % divisor);
                    break;

                case 14:
                    // Jumps when the popped condition is 0, by a signed offset counted from the
                    // byte after the 2-byte operand; the condition is pushed back either way.
                    // Example: the operand ends at 20 and the offset is -10, so the next opcode is
                    // read at 10.
                    int cond = popValue(instanceId);
                    operandPos = instances[instanceId][0];
                    instances[instanceId][0] += 2;
                    int jumpIfFalse = toShort(scripts[scriptIndex][operandPos], scripts[scriptIndex][operandPos + 1]);
                    if(cond == 0)
                    {
                        instances[instanceId][0] += jumpIfFalse;
                    }
                    pushValue(instanceId, cond);
                    break;

                case 15:
                    // Same as opcode 14, but jumps when the condition is nonzero.
                    int cond2 = popValue(instanceId);
                    operandPos = instances[instanceId][0];
                    instances[instanceId][0] += 2;
                    int jumpIfTrue = toShort(scripts[scriptIndex][operandPos], scripts[scriptIndex][operandPos + 1]);
                    if(cond2 != 0)
                    {
                        instances[instanceId][0] += jumpIfTrue;
                    }
                    pushValue(instanceId, cond2);
                    break;

                case 16:
                    operandPos = instances[instanceId][0];
                    instances[instanceId][0] += 2;
                    // Same offset rule as opcode 14, with nothing popped.
                    int jumpOffset = toShort(scripts[scriptIndex][operandPos], scripts[scriptIndex][operandPos + 1]);
                    instances[instanceId][0] += jumpOffset;
                    break;

                case 17:
                    // Comparisons pop the right operand first and push 1 or 0; opcodes 17 to 22
                    // are >, >=, <, <=, == and !=.
                    int gtRight = popValue(instanceId);
                    int gtLeft = popValue(instanceId);
                    pushValue(instanceId, gtLeft > gtRight ? 1 : 0);
                    break;

                case 18:
                    int geRight = popValue(instanceId);
                    int geLeft = popValue(instanceId);
                    pushValue(instanceId, geLeft >= geRight ? 1 : 0);
                    break;

                case 19:
                    int ltRight = popValue(instanceId);
                    int ltLeft = popValue(instanceId);
                    pushValue(instanceId, ltLeft < ltRight ? 1 : 0);
                    break;

                case 20:
                    int leRight = popValue(instanceId);
                    int leLeft = popValue(instanceId);
                    pushValue(instanceId, leLeft <= leRight ? 1 : 0);
                    break;

                case 21:
                    int eqRight = popValue(instanceId);
                    int eqLeft = popValue(instanceId);
                    pushValue(instanceId, eqLeft == eqRight ? 1 : 0);
                    break;

                case 22:
                    int neRight = popValue(instanceId);
                    int neLeft = popValue(instanceId);
                    pushValue(instanceId, neLeft != neRight ? 1 : 0);
                    break;

                case 23:
                    // Call: the caller blocks, the child is spawned with the caller's instance id
                    // as its parent and takes its arguments off the caller's stack, and execute
                    // returns. The caller resumes once the child returns with 28 or is stopped or
                    // removed, since each of these clears the parent's block.
                    setBlocked(listId);
                    operandPos = instances[instanceId][0];
                    instances[instanceId][0] += 2;
                    scriptId = toShort(scripts[scriptIndex][operandPos], scripts[scriptIndex][operandPos + 1]);
                    if((handle = spawn(scriptId, instances[instanceId][4])) != -1)
                    {
                        popArgs(activeList[handle - 1]);
                    } else
                    {
                        System.out.println((new StringBuffer("FATAL ERROR: Could not spawn instance for "))
                                .append(scriptId).append("!").toString());
                    }
                    return;

                case 24:
                    operandPos = instances[instanceId][0];
                    instances[instanceId][0] += 2;
                    scriptId = toShort(scripts[scriptIndex][operandPos], scripts[scriptIndex][operandPos + 1]);
                    // Spawn without a parent: the child still takes its arguments from the current
                    // stack, but the caller is not blocked and keeps running.
                    if((handle = spawn(scriptId, -1)) != -1)
                    {
                        popArgs(activeList[handle - 1]);
                    } else
                    {
                        System.out.println((new StringBuffer("FATAL ERROR: Could not spawn instance for "))
                                .append(scriptId).append("!").toString());
                    }
                    break;

                case 25:
                case 26:
                    // The byte after the opcode is the function id passed to the client; 25 makes
                    // readNext and readShort take operands from the following bytes, and 26 makes
                    // them pop the stack. The mode stays until the next 25 or 26.
                    if(client == null)
                    {
                        System.out.println("WARNING: UINVOKE without registering the user class!!!");
                    } else
                    {
                        if(operation == 25)
                        {
                            inlineOperands = true;
                        } else
                        {
                            inlineOperands = false;
                        }
                        int funcIdPos = instances[instanceId][0]++;
                        client.runOpcode(scripts[scriptIndex][funcIdPos], this);
                        break;
                    }
                    break;

                case 28:
                    // Return: pushes the popped value onto the caller's stack, then the child's
                    // argument slots in order, so any changes the child made to its arguments
                    // reach the caller above the return value. A child without a parent just
                    // stops.
                    int retValue = popValue(instanceId);
                    if(instances[instanceId][5] != -1)
                    {
                        int callerIndex;
                        if((callerIndex = findActiveIndex(instances[instanceId][5])) != -1)
                        {
                            pushValue(activeList[callerIndex], retValue);
                            for(int k = 0; k < instances[instanceId][2]; k++)
                            {
                                pushValue(activeList[callerIndex], instances[instanceId][9 + k + 1]);
                            }
                        } else
                        {
                            System.out.print("Could not find the instance for the caller script! ");
                            System.out.println(instances[instanceId][1]);
                        }
                    }
                    stopInstance(listId);
                    return;

                case 29:
                    // No operation.
                    break;

                case 31:
                    // Client settings are keyed by a signed byte operand.
                    int getKeyPos = instances[instanceId][0]++;
                    pushValue(instanceId, client.getSetting(scripts[scriptIndex][getKeyPos]));
                    break;

                case 32:
                    int setKeyPos = instances[instanceId][0]++;
                    client.setSetting(scripts[scriptIndex][setKeyPos], popValue(instanceId));
                    break;

                case 33:
                    // Prints a length-prefixed string: a signed length byte, then that many bytes,
                    // each cast straight to char.
                    int lengthPos = instances[instanceId][0]++;
                    byte textLength = scripts[scriptIndex][lengthPos];
                    for(int i = 0; i < textLength; i++)
                    {
                        System.out.print(new StringBuffer(
                                String.valueOf((char)scripts[scriptIndex][instances[instanceId][0]])).toString());
                        instances[instanceId][0]++;
                    }

                    break;

                case 34:
                    System.out.print(popValue(instanceId));
                    break;

                case 35:
                    // Bitwise operations: 35 and, 36 or, 37 not, 38 xor.
                    pushValue(instanceId, popValue(instanceId) & popValue(instanceId));
                    break;

                case 36:
                    pushValue(instanceId, popValue(instanceId) | popValue(instanceId));
                    break;

                case 37:
                    pushValue(instanceId, ~popValue(instanceId));
                    break;

                case 38:
                    pushValue(instanceId, popValue(instanceId) ^ popValue(instanceId));
                    break;

                case 39:
                    // Logical xor pushes 1 when exactly one operand is nonzero; 5 and 0 give 1, 5
                    // and 3 give 0. Opcode 40 is the logical not.
                    int xorRight = popValue(instanceId);
                    int xorLeft = popValue(instanceId);
                    if((xorRight == 0 && xorLeft != 0) || (xorRight != 0 && xorLeft == 0))
                    {
                        pushValue(instanceId, 1);
                    } else
                    {
                        pushValue(instanceId, 0);
                    }
                    break;

                case 40:
                    if((tmp = popValue(instanceId)) != 0)
                    {
                        pushValue(instanceId, 0);
                    } else
                    {
                        pushValue(instanceId, 1);
                    }
                    break;

                case 41:
                    // The shift count is popped first, and Java uses only its low five bits; 42 is
                    // arithmetic and keeps the sign, so -16 >> 2 is -4.
                    int shlCount = popValue(instanceId);
                    int shlValue = popValue(instanceId);
                    pushValue(instanceId, shlValue << shlCount);
                    break;

                case 42:
                    int shrCount = popValue(instanceId);
                    int shrValue = popValue(instanceId);
                    pushValue(instanceId, shrValue >> shrCount);
                    break;

                case 43:
                    // Blocks the instance with the popped id; an instance that blocks itself
                    // returns at once and waits until something clears the block, such as opcode
                    // 47 run by another instance.
                    int blockId = popValue(instanceId);
                    int blockIndex = findActiveIndex(blockId);
                    if(blockIndex != -1)
                    {
                        setBlocked(blockIndex);
                    }
                    if(blockId == instances[instanceId][4])
                    {
                        return;
                    }
                    break;

                case 44:
                    // Waits a number of milliseconds: the 64-bit wake time is split into a high
                    // word in slot 7 and a low word in slot 8, and runScheduled unblocks the
                    // instance once the clock reaches it.
                    long wakeTime = System.currentTimeMillis() + popValue(instanceId);
                    instances[instanceId][7] = (int)(wakeTime >> 32 & -1L);
                    instances[instanceId][8] = (int)(wakeTime & -1L);
                    setInstanceFlag(instanceId, 1);
                    setBlocked(listId);
                    return;

                case 45:
                    // Slot 7 holds the number of passes to wait, counted down by runScheduled.
                    int ticks = popValue(instanceId);
                    instances[instanceId][7] = ticks;
                    setInstanceFlag(instanceId, 2);
                    setBlocked(listId);
                    return;

                case 46:
                    // Switch table: a count byte, then count entries of a 2-byte key and a 2-byte
                    // offset, then a 4-byte default entry whose last two bytes hold the default
                    // offset. Keys are compared as signed shorts.
                    int caseCountPos = instances[instanceId][0]++;
                    byte caseCount = scripts[scriptIndex][caseCountPos];
                    int switchValue = popValue(instanceId);
                    int matchCase = -1;
                    casesearcher:
                    for(int i = caseCountPos + 1; i < caseCountPos + caseCount + 1; i++)
                    {
                        int caseKeyPos = instances[instanceId][0];
                        instances[instanceId][0] += 2;
                        if(switchValue == toShort(scripts[scriptIndex][caseKeyPos], scripts[scriptIndex][caseKeyPos + 1]))
                        {
                            matchCase = instances[instanceId][0];
                            // A match jumps to the position of its offset bytes plus the offset
                            // plus 1.
                            instances[instanceId][0] += toShort(scripts[scriptIndex][matchCase],
                                    scripts[scriptIndex][matchCase + 1]) + 1;
                            break casesearcher;
                        }
                        instances[instanceId][0] += 2;
                    }

                    if(matchCase == -1)
                    {
                        // Example: count 2 at byte 100 puts the entries at 101-104 and 105-108 and
                        // the default at 109-112. A match on the second key jumps to 107 + offset
                        // + 1; with no match the counter leaves the loop at 109, moves to 113 and
                        // adds the offset stored at 111-112.
                        instances[instanceId][0] += 4;
                        instances[instanceId][0] += toShort(
                                scripts[scriptIndex][instances[instanceId][0] - 2],
                                scripts[scriptIndex][instances[instanceId][0] - 1]);
                    }
                    break;

                case 47:
                    // Unblocks the instance with the popped id; unknown ids are ignored.
                    int resumeId = popValue(instanceId);
                    int resumeIndex = findActiveIndex(resumeId);
                    if(resumeIndex != -1)
                    {
                        clearBlocked(resumeIndex);
                    }
                    break;

                case 48:
                    // An instance that stops itself returns at once, as it is now blocked.
                    int id = popValue(instanceId);
                    int stopIndex = findActiveIndex(id);
                    if(stopIndex != -1)
                    {
                        stopInstance(stopIndex);
                    }
                    if(id == instances[instanceId][4])
                    {
                        return;
                    }
                    break;

                case 49:
                    // Pushes the running instance's own id.
                    pushValue(instanceId, instances[instanceId][4]);
                    break;

                default:
                    // Unknown opcodes are reported and skipped as one byte.
                    System.out.println((new StringBuffer(
                            "THIS OPERATION IS NOT IMPLEMENTED OR INVALID: ")).append(
                            operation).toString());
                    break;
            }
            // VM flag 0 ends the run after the current opcode without reading the next one;
            // running off the end of the script stops the instance.
            if(testFlag(flags, 0))
            {
                operation = 27;
            } else
            {
                int nextPos = instances[instanceId][0]++;
                if(nextPos < scripts[scriptIndex].length)
                {
                    operation = scripts[scriptIndex][nextPos];
                } else
                {
                    operation = 27;
                    stopInstance(listId);
                }
            }
        } while(true);
    }

    private void popArgs(int instanceId)
    {
        // Fills the child's arguments by popping the running instance's stack, so the last value
        // pushed becomes argument 0. Example: the caller pushes 5 then 9 for a two-argument child,
        // which gets 9 as argument 0 and 5 as argument 1.
        for(int i = 0; i < instances[instanceId][2]; i++)
        {
            instances[instanceId][9 + i + 1] = popValue(activeList[selectedInstance]);
        }

    }

    public final void setClient(GameCanvas2 client)
    {
        this.client = client;
        // globals is reallocated to the client's count on each call, so earlier values are lost.
        globals = new int[this.client.getGlobalCount()];
    }

    private int nextId()
    {
        // Pre-increments, so ids start at 1 after reset; -1 means no parent.
        return ++idCounter;
    }

    private int searchScript(int id, int low, int high)
    {
        // Recursive binary search over sortedScripts[low..high]; the lower range keeps mid.
        // Example: ids 3, 5, 8 and a search for 4: mid 1 (5) goes to 0..1, mid 0 (3) goes to 1..1,
        // which does not match, so the result is -1.
        int mid = low + (high - low) / 2;
        if(id == toShort(scripts[sortedScripts[mid]][0],
                scripts[sortedScripts[mid]][1]))
        {
            return sortedScripts[mid];
        }
        if(low == high)
        {
            return -1;
        }
        if(id < toShort(scripts[sortedScripts[mid]][0],
                scripts[sortedScripts[mid]][1]))
        {
            return searchScript(id, low, mid);
        } else
        {
            return searchScript(id, mid + 1, high);
        }
    }

    public final void removeAll()
    {
        // Walks backward for the same reason as runScheduled's sweep; each removal unblocks a
        // surviving parent.
        for(int i = activeCount - 1; i >= 0; i--)
        {
            if(instances[activeList[i]] != null)
            {
                removeActive(i);
            }
        }
    }

    /**
     * Set by opcodes 25 and 26 and read by readNext and readShort.
     */
    private boolean inlineOperands = false;
    private GameCanvas2 client;
    /**
     * Raw script bytes in load order; the header has bytes 0-1 id, 2-3 stack size, 4 argument
     * count and 5 local count, and code starts at byte 6.
     */
    private byte scripts[][];
    /**
     * Load-order indices sorted by script id, used by searchScript.
     */
    private int sortedScripts[];
    private int scriptCount;
    /**
     * A running estimate that each allocation adds to; only clearState resets it.
     */
    private long memoryUsed;

    private int instances[][];
    private int lastInstance;

    private int activeList[];
    private int activeCount;

    private int idCounter;
    private int flags;

    public int globals[];
    /**
     * List position of the instance being executed; -1 until the first pass.
     */
    private int selectedInstance = -1;
}
