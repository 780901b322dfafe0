// Stand-in for the platform's operation validator (host program, not rebuilt): checks the records an operation
// processes and collects the messages that stop it.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private final List<String> messages = new ArrayList<>();

    public abstract void validate();

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add(message);
    }

    public List<String> getMessages() {
        return messages;
    }
}
