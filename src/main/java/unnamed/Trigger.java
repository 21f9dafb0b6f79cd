/*
 * A mission trigger read from level data by load and moved between states by setState. Entering 1
 * shows its objective text and selects it. Entering 2 shows the done text, activates the linked
 * trigger, spawns the done script and re-checks trigger conditions. Entering 3 shows the fail text
 * and spawns the fail script. Ids of -1 mean none.
 */
package unnamed;

public final class Trigger
{
    public int id;
    public int type;
    public int state;
    public int textId;
    public int doneTextId;
    public int failTextId;
    public int doneScriptId;
    public int failScriptId;
    public int posX;
    public int posY;
    public int targetCount;
    public short targets[] = null;
    public int linkTrigger = -1;

    public Trigger()
    {
    }

    public final void load(DataReader datareader)
    {
        try
        {
            id = datareader.readShort();
            // Single-byte fields are masked to the range 0..255.
            type = datareader.read() & 0xff;
            state = 0;
            textId = datareader.readShort();
            doneTextId = datareader.readShort();
            failTextId = datareader.readShort();
            linkTrigger = datareader.readShort();
            doneScriptId = datareader.readShort();
            failScriptId = datareader.readShort();
            // Pixel positions are shifted into 8-bit fixed point.
            posX = datareader.readShort() << 8;
            posY = datareader.readShort() << 8;
            targetCount = datareader.read() & 0xff;
            // With a count of 0, targets stays null.
            if(targetCount > 0)
            {
                targets = new short[targetCount];
                for(int i = 0; i < targetCount; i++)
                    targets[i] = datareader.readShort();

            }
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return;
        }
    }

    public final void setState(int newState)
    {
        switch(newState)
        {
        case 1:
            if(GameCanvas2.announceObjectives && textId != -1)
                GameCanvas2.showMessageBox(80, textId, 8);
            break;

        case 2:
            // A type 6 trigger that has already failed cannot be completed; the method returns
            // before the state changes.
            if(type == 6 && state == 3)
                return;
            if(doneTextId != -1)
                GameCanvas2.showMessageBox(81, doneTextId, 8);
            break;

        case 3:
            if(failTextId != -1)
                GameCanvas2.showMessageBox(82, failTextId, 8);
            break;
        }
        // The new state is stored before the follow-up actions, so a linked trigger or condition
        // re-check already sees this one as done.
        state = newState;
        if(state == 2)
        {
            if(linkTrigger != -1)
                GameCanvas2.activateTrigger(linkTrigger, 1);
            if(doneScriptId != -1)
                GameCanvas2.scriptVm.spawn(doneScriptId, -1);
            GameCanvas2.checkTriggerConditions(4);
        }
        if(state == 3 && failScriptId != -1)
            GameCanvas2.scriptVm.spawn(failScriptId, -1);
        if(state == 1)
            GameCanvas2.selectTriggerById(id);
    }
}
