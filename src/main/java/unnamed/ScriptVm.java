package unnamed;

public final class ScriptVm {
    private static int toShort(byte b1, byte b2)
    {
        return (short)((b1 & 0xff) << 8) | (b2 & 0xff);
    }

    public ScriptVm()
    {
        initScripts();
        clearState();
        reset();
    }

    private void initScripts()
    {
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

        lastInstance = -1;
        memoryUsed += (instances.length << 2);
    }

    // Instance layout: [0] program counter, [1] script id, [2] argument count, [3] local count,
    // [4] instance id, [5] parent instance id, [6] flags, [7..8] timer, [9] stack top, then args, locals and stack.
    private byte allocInstance(int size)
    {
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
        instances[instanceId][++instances[instanceId][9]] = value;
    }

    private int popValue(int instanceId)
    {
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
        flags |= 1 << flag;
    }

    private void clearFlag(byte flag)
    {
        flags &= ~(1 << flag);
    }

    private void setInstanceFlag(int instanceId, int flag)
    {
        instances[instanceId][6] |= 1 << flag;
    }

    private void clearInstanceFlag(int instanceId, int flag)
    {
        instances[instanceId][6] &= ~(1 << flag);
    }

    private boolean testFlag(int mask, int flag)
    {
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
        scripts[scriptCount] = DataReader.readBytes(resourceId);
        pos = 0;
        int id = toShort(scripts[scriptCount][0], scripts[scriptCount][1]);
        for(; pos < scriptCount && id > toShort(scripts[sortedScripts[pos]][0], scripts[sortedScripts[pos]][1]); pos++)
        {
        }
        for(int j1 = scriptCount; j1 > pos; j1--)
        {
            sortedScripts[j1] = sortedScripts[j1 - 1];
        }

        sortedScripts[pos] = scriptCount;
        return scriptCount++;
    }

    public final int findScript(int id)
    {
        return searchScript(id, 0, scriptCount - 1);
    }

    public final void clearScripts()
    {
        scriptCount = 0;
    }

    public final int spawnWithArgs(int id, int parentId, int args[])
    {
        int ret = 0;
        if((ret = spawn(id, parentId)) != -1)
        {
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
        return createInstance(findScript(id), parentId);
    }

    public final void clearState()
    {
        memoryUsed = 0L;
        idCounter = 0;
        flags = 0;
        globals = null;
    }

    public final void reset()
    {
        initInstances();
        allocActiveList(64);
        idCounter = 0;
    }

    public final void resetGlobals()
    {
        reset();
        if(globals != null)
        {
            for(int i = 0; i < globals.length; i++)
            {
                globals[i] = 0;
            }

        }
    }

    public final int createInstance(int iScrptIndex, int parentInstanceId)
    {
        if(iScrptIndex >= scripts.length || iScrptIndex < 0)
        {
            return -1;
        }
        if(activeCount >= activeList.length)
        {
            return -1;
        }
        if(allocInstance(toShort(scripts[iScrptIndex][2], scripts[iScrptIndex][3]) + scripts[iScrptIndex][4] + scripts[iScrptIndex][5]) == 0)
        {
            return -1;
        }
        activeList[activeCount] = lastInstance;
        instances[lastInstance][0] = 6;
        instances[lastInstance][2] = scripts[iScrptIndex][4];
        instances[lastInstance][3] = scripts[iScrptIndex][5];
        instances[lastInstance][1] = toShort(scripts[iScrptIndex][0], scripts[iScrptIndex][1]);
        instances[lastInstance][4] = nextId();
        instances[lastInstance][5] = parentInstanceId;
        instances[lastInstance][9] = 9 + instances[lastInstance][2] + instances[lastInstance][3];
        activeCount++;
        return activeCount;
    }

    public final int findActiveIndex(int id)
    {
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
        setInstanceFlag(instanceId, 3);
        setBlocked(listId);
        int callerId;
        if(instances[instanceId][5] == -1 || (callerId = findActiveIndex(instances[instanceId][5])) == -1)
        {
            return;
        } else
        {
            clearBlocked(callerId);
            return;
        }
    }

    public final void removeActive(int listId)
    {
        int index = -1;
        int instanceId = activeList[listId];
        int callerId;
        if(instances[instanceId][5] != -1 && (callerId = findActiveIndex(instances[instanceId][5])) != -1)
        {
            clearBlocked(callerId);
        }
        instances[instanceId] = null;
        for(int i = 0; i < activeCount; i++)
        {
            if(lastInstance != activeList[i])
            {
                continue;
            }
            index = i;
            break;
        }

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

    public final void removeByKey(int key)
    {
        int i = -1;
        while(++i < activeCount)
        {
            if(instances[activeList[i]][1] == key)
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
        instances[activeList[listId]][6] |= 1;
    }

    public final void clearBlocked(int listId)
    {
        instances[activeList[listId]][6] &= -2;
    }

    public final void runScheduled()
    {
        if(testFlag(flags, 1))
        {
            return;
        }
        setFlag((byte)1);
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
        int iInstActiveListCount = activeCount;
        for(i = -1; ++i < iInstActiveListCount;)
        {
            selectedInstance = i;
            if(instances[activeList[i]] == null)
            {
                continue;
            }
            if(testFlag(instances[activeList[i]][6], 2) && --instances[activeList[i]][7] <= 0)
            {
                clearInstanceFlag(activeList[i], 2);
                clearBlocked(i);
            }
            if(testFlag(instances[activeList[i]][6], 1) && System.currentTimeMillis() >= ((long)instances[activeList[i]][7] << 32 | instances[activeList[i]][8] & 0xffffffffL))
            {
                clearInstanceFlag(activeList[i], 1);
                clearBlocked(i);
            }
            if(instances[activeList[i]] == null || testFlag(instances[activeList[i]][6], 0))
            {
                continue;
            }
            int iSelectedPrev = 0;
            clearFlag((byte)2);
            execute(i);
            if(!testFlag(flags, 2))
            {
                continue;
            }
            iInstActiveListCount = activeCount;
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
        int instanceId = activeList[selectedInstance];
        int scrptIndex = findScript(instances[instanceId][1]);
        if(uCall)
        {
            opVal = scripts[scrptIndex][instances[instanceId][0]++];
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
        int scrptIndex = findScript(instances[instanceId][1]);
        if(uCall)
        {
            int op16_pos = instances[instanceId][0];
            instances[instanceId][0] += 2;
            opVal = toShort(scripts[scrptIndex][op16_pos], scripts[scrptIndex][op16_pos + 1]);
        } else
        {
            opVal = popValue(instanceId);
        }
        return opVal;
    }

    public final void pushCurrent(int value)
    {
        pushValue(activeList[selectedInstance], value);
    }

    private void execute(int listId)
    {
        int tmp = 0;
        int instanceId = activeList[listId];
        int idx = findScript(instances[instanceId][1]);
        int curPos = instances[instanceId][0]++;
        if(curPos >= scripts[idx].length)
        {
            instances[instanceId][0]--;
            return;
        }
        int op16_pos;
        byte operation = scripts[idx][curPos];
        int handle;
        int scriptId;
        // opcode 27 ends the current run
        do
        {
            if(operation == 27)
            {
                break;
            }
            switch(operation)
            {
                case 1: // '\001'
                    pushValue(instanceId, scripts[idx][instances[instanceId][0]++]);
                    break;

                case 2: // '\002'
                    op16_pos = instances[instanceId][0];
                    instances[instanceId][0] += 2;
                    pushValue(instanceId, ((scripts[idx][op16_pos] & 0xff) << 8)// convert to unsigned
                            | (scripts[idx][op16_pos + 1] & 0xff));
                    break;

                case 3: // '\003'
                    op16_pos = instances[instanceId][0];
                    instances[instanceId][0] += 4;
                    pushValue(instanceId,
                            ((scripts[idx][op16_pos] & 0xff) << 24)
                                    | ((scripts[idx][op16_pos + 1] & 0xff) << 16)
                                    | ((scripts[idx][op16_pos + 2] & 0xff) << 8)
                                    | (scripts[idx][op16_pos + 3] & 0xff));
                    break;

                case 4: // '\004'
                    int offs = instances[instanceId][0]++;
                    pushValue(instanceId,
                            instances[instanceId][9 + scripts[idx][offs] + 1]);
                    break;

                case 5: // '\005'
                    int offs2 = instances[instanceId][0]++;
                    int value8 = popValue(instanceId);
                    instances[instanceId][9 + scripts[idx][offs2] + 1] = value8;
                    break;

                case 6: // '\006'
                    int offs_ = instances[instanceId][0]++;
                    pushValue(instanceId, globals[scripts[idx][offs_]]);
                    break;

                case 7: // '\007'
                    int offs__ = instances[instanceId][0]++;
                    int value = popValue(instanceId);
                    globals[scripts[idx][offs__]] = value;
                    break;

                case 8: // '\b'
                    popValue(instanceId);
                    break;

                case 9: // '\t'
                    pushValue(instanceId, (0 + popValue(instanceId)) + popValue(instanceId));
                    break;

                case 10: // '\n'
                    pushValue(instanceId, (0 - popValue(instanceId)) + popValue(instanceId));
                    break;

                case 11: // '\013'
                    pushValue(instanceId, (1 * popValue(instanceId)) * popValue(instanceId));
                    break;

                case 12: // '\f'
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

                case 13: // '\r'
                    int tmp1 = popValue(instanceId);
                    int tmp2 = popValue(instanceId);
                    pushValue(instanceId, tmp2 % tmp1);
                    break;

                case 14: // '\016'
                    int cond = popValue(instanceId);
                    op16_pos = instances[instanceId][0];
                    instances[instanceId][0] += 2;
                    int offs5 = toShort(scripts[idx][op16_pos], scripts[idx][op16_pos + 1]);
                    if(cond == 0)
                    {
                        instances[instanceId][0] += offs5;
                    }
                    pushValue(instanceId, cond);
                    break;

                case 15: // '\017'
                    int cond2 = popValue(instanceId);
                    op16_pos = instances[instanceId][0];
                    instances[instanceId][0] += 2;
                    int offs6 = toShort(scripts[idx][op16_pos], scripts[idx][op16_pos + 1]);
                    if(cond2 != 0)
                    {
                        instances[instanceId][0] += offs6;
                    }
                    pushValue(instanceId, cond2);
                    break;

                case 16: // '\020'
                    op16_pos = instances[instanceId][0];
                    instances[instanceId][0] += 2;
                    int offs7 = toShort(scripts[idx][op16_pos], scripts[idx][op16_pos + 1]);
                    instances[instanceId][0] += offs7;
                    break;

                case 17: // '\021'
                    int tmp4 = popValue(instanceId);
                    int tmp3 = popValue(instanceId);
                    pushValue(instanceId, tmp3 > tmp4 ? 1 : 0);
                    break;

                case 18: // '\022'
                    int tmp6 = popValue(instanceId);
                    int tmp5 = popValue(instanceId);
                    pushValue(instanceId, tmp5 >= tmp6 ? 1 : 0);
                    break;

                case 19: // '\023'
                    int tmp8 = popValue(instanceId);
                    int tmp7 = popValue(instanceId);
                    pushValue(instanceId, tmp7 < tmp8 ? 1 : 0);
                    break;

                case 20: // '\024'
                    int tmp10 = popValue(instanceId);
                    int tmp9 = popValue(instanceId);
                    pushValue(instanceId, tmp9 <= tmp10 ? 1 : 0);
                    break;

                case 21: // '\025'
                    int tmp12 = popValue(instanceId);
                    int tmp11 = popValue(instanceId);
                    pushValue(instanceId, tmp11 == tmp12 ? 1 : 0);
                    break;

                case 22: // '\026'
                    int tmp14 = popValue(instanceId);
                    int tmp13 = popValue(instanceId);
                    pushValue(instanceId, tmp13 != tmp14 ? 1 : 0);
                    break;

                case 23: // '\027'
                    setBlocked(listId);
                    op16_pos = instances[instanceId][0];
                    instances[instanceId][0] += 2;
                    scriptId = toShort(scripts[idx][op16_pos], scripts[idx][op16_pos + 1]);
                    if((handle = spawn(scriptId, instances[instanceId][4])) != -1)
                    {
                        popArgs(activeList[handle - 1]);
                    } else
                    {
                        System.out.println((new StringBuffer("FATAL ERROR: Could not spawn instance for "))
                                .append(scriptId).append("!").toString());
                    }
                    return;

                case 24: // '\030'
                    op16_pos = instances[instanceId][0];
                    instances[instanceId][0] += 2;
                    scriptId = toShort(scripts[idx][op16_pos], scripts[idx][op16_pos + 1]);
                    if((handle = spawn(scriptId, -1)) != -1)
                    {
                        popArgs(activeList[handle - 1]);
                    } else
                    {
                        System.out.println((new StringBuffer("FATAL ERROR: Could not spawn instance for "))
                                .append(scriptId).append("!").toString());
                    }
                    break;

                case 25: // '\031'
                case 26: // '\032'
                    if(client == null)
                    {
                        System.out.println("WARNING: UINVOKE without registering the user class!!!");
                    } else
                    {
                        if(operation == 25)
                        {
                            uCall = true;
                        } else
                        {
                            uCall = false;
                        }
                        int funcId = instances[instanceId][0]++;
                        client.runOpcode(scripts[idx][funcId], this);
                        break;
                    }
                    break;

                case 28: // '\034'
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

                case 29: // '\035'
                    break;

                case 31: // '\037'
                    int setting = instances[instanceId][0]++;
                    pushValue(instanceId, client.getSetting(scripts[idx][setting]));
                    break;

                case 32: // ' '
                    int setting_ = instances[instanceId][0]++;
                    client.setSetting(scripts[idx][setting_], popValue(instanceId));
                    break;

                case 33: // '!'
                    int len = instances[instanceId][0]++;
                    byte asize = scripts[idx][len];
                    for(int i = 0; i < asize; i++)
                    {
                        System.out.print(new StringBuffer(
                                String.valueOf((char)scripts[idx][instances[instanceId][0]])).toString());
                        instances[instanceId][0]++;
                    }

                    break;

                case 34: // '"'
                    int value1 = popValue(instanceId);
                    System.out.print(value1);
                    break;

                case 35: // '#'
                    pushValue(instanceId, popValue(instanceId) & popValue(instanceId));
                    break;

                case 36: // '$'
                    pushValue(instanceId, popValue(instanceId) | popValue(instanceId));
                    break;

                case 37: // '%'
                    pushValue(instanceId, ~popValue(instanceId));
                    break;

                case 38: // '&'
                    pushValue(instanceId, popValue(instanceId) ^ popValue(instanceId));
                    break;

                case 39: // '\''
                    int tmp1_ = popValue(instanceId);
                    int tmp2_ = popValue(instanceId);
                    if((tmp1_ == 0 && tmp2_ != 0) || (tmp1_ != 0 && tmp2_ == 0))
                    {
                        pushValue(instanceId, 1);
                    } else
                    {
                        pushValue(instanceId, 0);
                    }
                    break;

                case 40: // '('
                    if((tmp = popValue(instanceId)) != 0)
                    {
                        pushValue(instanceId, 0);
                    } else
                    {
                        pushValue(instanceId, 1);
                    }
                    break;

                case 41: // ')'
                    int tmp1_2 = popValue(instanceId);
                    int tmp2_2 = popValue(instanceId);
                    pushValue(instanceId, tmp2_2 << tmp1_2);
                    break;

                case 42: // '*'
                    int tmp1_3 = popValue(instanceId);
                    int tmp2_3 = popValue(instanceId);
                    pushValue(instanceId, tmp2_3 >> tmp1_3);
                    break;

                case 43: // '+'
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

                case 44: // ','
                    long ms = System.currentTimeMillis() + popValue(instanceId);
                    instances[instanceId][7] = (int)(ms >> 32 & -1L);
                    instances[instanceId][8] = (int)(ms & -1L);
                    setInstanceFlag(instanceId, 1);
                    setBlocked(listId);
                    return;

                case 45: // '-'
                    int ticks = popValue(instanceId);
                    instances[instanceId][7] = ticks;
                    setInstanceFlag(instanceId, 2);
                    setBlocked(listId);
                    return;

                case 46: // '.'
                    int op8_pos2 = instances[instanceId][0]++;
                    byte casesize = scripts[idx][op8_pos2];
                    int value4 = popValue(instanceId);
                    int matchCase = -1;
                    casesearcher:
                    for(int i = op8_pos2 + 1; i < op8_pos2 + casesize + 1; i++)
                    {
                        int op16_pos2 = instances[instanceId][0];
                        instances[instanceId][0] += 2;
                        if(value4 == toShort(scripts[idx][op16_pos2], scripts[idx][op16_pos2 + 1]))
                        {
                            matchCase = instances[instanceId][0];
                            instances[instanceId][0] += toShort(scripts[idx][matchCase],
                                    scripts[idx][matchCase + 1]) + 1;
                            break casesearcher;
                        }
                        instances[instanceId][0] += 2;
                    }

                    if(matchCase == -1)
                    {
                        instances[instanceId][0] += 4;
                        instances[instanceId][0] += toShort(
                                scripts[idx][instances[instanceId][0] - 2],
                                scripts[idx][instances[instanceId][0] - 1]);
                    }
                    break;

                case 47: // '/'
                    int val = popValue(instanceId);
                    int i_s = findActiveIndex(val);
                    if(i_s != -1)
                    {
                        clearBlocked(i_s);
                    }
                    break;

                case 48: // '0'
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

                case 49: // '1'
                    int val2 = instances[instanceId][4];
                    pushValue(instanceId, val2);
                    break;

                default:
                    System.out.println((new StringBuffer(
                            "THIS OPERATION IS NOT IMPLEMENTED OR INVALID: ")).append(
                            operation).toString());
                    break;
            }
            if(testFlag(flags, 0))
            {
                operation = 27;
            } else
            {
                int nextPos = instances[instanceId][0]++;
                if(nextPos < scripts[idx].length)
                {
                    operation = scripts[idx][nextPos];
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
        for(int i = 0; i < instances[instanceId][2]; i++)
        {
            instances[instanceId][9 + i + 1] = popValue(activeList[selectedInstance]);
        }

    }

    public final void setClient(GameCanvas2 client)
    {
        this.client = client;
        globals = new int[this.client.getGlobalCount()];
    }

    private int nextId()
    {
        return ++idCounter;
    }

    private int searchScript(int buscado, int desde, int hasta)
    {
        int mitad = desde + (hasta - desde) / 2;
        if(buscado == toShort(scripts[sortedScripts[mitad]][0],
                scripts[sortedScripts[mitad]][1]))
        {
            return sortedScripts[mitad];
        }
        if(desde == hasta)
        {
            return -1;
        }
        if(buscado < toShort(scripts[sortedScripts[mitad]][0],
                scripts[sortedScripts[mitad]][1]))
        {
            return searchScript(buscado, desde, mitad);
        } else
        {
            return searchScript(buscado, mitad + 1, hasta);
        }
    }

    public final void removeAll()
    {
        for(int i = activeCount - 1; i >= 0; i--)
        {
            if(instances[activeList[i]] != null)
            {
                removeActive(i);
            }
        }
    }

    private boolean uCall = false;
    private GameCanvas2 client;
    private byte scripts[][];
    private int sortedScripts[];
    private int scriptCount;
    private long memoryUsed;

    private int instances[][];
    private int lastInstance;

    private int activeList[];
    private int activeCount;

    private int idCounter;
    private int flags;

    public int globals[];
    private int selectedInstance = -1;
}
