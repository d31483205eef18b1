(function () {
    var data = window.authResponse;
    var root = document.getElementById("authentication");

    function element(tag, properties) {
        return Object.assign(document.createElement(tag), properties);
    }

    async function encrypt(value) {
        if (!data.encryptionDependency) {
            return value;
        }
        var der = Uint8Array.from(atob(data.encryptionDependency.publicKey), function (c) { return c.charCodeAt(0); });
        var key = await crypto.subtle.importKey("spki", der, {name: "RSA-OAEP", hash: "SHA-256"}, false, ["encrypt"]);
        var cipher = new Uint8Array(await crypto.subtle.encrypt({name: "RSA-OAEP"}, key, new TextEncoder().encode(value)));
        return btoa(String.fromCharCode.apply(null, cipher));
    }

    root.append(element("img", {src: data.logo}), element("h2", {textContent: data.connectionName}));
    var inputs = (data.dynamicDatas || data.authDetails).filter(function (field) { return field.name; }).map(function (field) {
        var input = element("input", {name: field.name, type: data.maskSensitiveData ? "password" : "text"});
        root.append(element("label", {textContent: field.name}), input);
        return input;
    });
    var button = element("button", {textContent: "Authenticate"});
    var message = element("p", {id: "message"});
    root.append(button, message);

    button.onclick = async function () {
        var values = {};
        for (var input of inputs) {
            values[input.name] = await encrypt(input.value);
        }
        var answer = await fetch("/dre/connections/" + data.id + "/authenticate", {method: "POST", body: new URLSearchParams({dynamicValues: JSON.stringify(values)})});
        var result = await answer.json();
        message.textContent = result.status + (result.message ? ": " + result.message : "");
    };
})();
